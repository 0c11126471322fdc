package a.g.k;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

/**
 * Stand-in for the support library's key-event dispatcher.
 */
public class c_2 {

    /** A component that dispatches key events on its own. */
    public interface a_2 {
        boolean a(KeyEvent event);
    }

    /** Hands the event to the component's own dispatch and returns its answer. */
    public static boolean a(a_2 component, View root, Window.Callback callback, KeyEvent event) {
        return component.a(event);
    }
}
