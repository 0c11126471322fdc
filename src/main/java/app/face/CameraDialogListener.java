/*
 * Handles a click in a choice dialog by matching the clicked option's text against three string
 * resources. Taking a photo opens the camera if the CAMERA permission is already held, and
 * otherwise requests it. Choosing hands off to the activity's image picker, and cancel only
 * dismisses the dialog.
 */
package app.face;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.app_cnx.attractive_score.MainActivity;
import com.app_cnx.attractive_score.R;

public class CameraDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final CharSequence[] options;

    public CameraDialogListener(MainActivity activity, CharSequence[] options) {
        this.activity = activity;
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Options are matched by text, not position, so the array must hold the same strings as
        // these resources. An option matching none of them does nothing and leaves the dialog
        // open, and an index outside the array throws.
        if (options[item].equals(activity.getResources().getText(R.string.take_photott).toString())) {
            // VERSION_CODES.M is API 23, so this branch covers API 24 and up. Both branches
            // request the permission the same way and differ only in how they check it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The dialog stays open while the request is pending, and the answer reaches
                    // the activity's permission-result callback with request code 100.
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                } else {
                    dialog.dismiss();
                    MainActivity.launchCamera(activity);
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                } else {
                    dialog.dismiss();
                    MainActivity.launchCamera(activity);
                }
            }
        } else if (options[item].equals(activity.getResources().getText(R.string.Choose_tt).toString())) {
            dialog.dismiss();
            activity.pickImage();
        } else if (options[item].equals(activity.getResources().getText(R.string.Cancel_tt).toString())) {
            dialog.dismiss();
        }
    }
}
