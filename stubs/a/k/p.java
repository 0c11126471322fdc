package a.k;

import android.app.Activity;

/**
 * Stand-in for the support library's lifecycle reporter. It would inject a reporter into the
 * activity for lifecycle observers; nothing in the app observes one, so there is nothing to inject.
 */
public class p {

    public static void a(Activity activity) {
    }
}
