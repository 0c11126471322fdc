package a.g.k;

import android.view.KeyEvent;
import android.view.View;

/**
 * Stand-in for the support library's view helper: the unhandled-key-event path.
 */
public class k {

    /**
     * Says whether an unhandled-key listener of the view consumed the event. Nothing in the app
     * registers one, so none does.
     */
    public static boolean b(View root, KeyEvent event) {
        return false;
    }
}
