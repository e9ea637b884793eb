/*
 * Stand-in for the support library's FragmentActivity: the framework Activity, whose fragment
 * manager is the framework's.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
