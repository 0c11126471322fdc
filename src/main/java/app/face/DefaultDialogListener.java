/*
 * Click listener that keeps a reference to the main activity but ignores every click, so pressing
 * the button runs no app code.
 */
package app.face;

import android.content.DialogInterface;

import com.app_cnx.attractive_score.MainActivity;

public class DefaultDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public DefaultDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
