package a.g.e;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the support library's context helper: the permission check.
 */
public class a_2 {

    /** The context's check of the permission for this process. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
