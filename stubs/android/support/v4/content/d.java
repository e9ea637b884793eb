/*
 * Stand-in for the support library's ContextCompat, under the short name the app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class d {
    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
