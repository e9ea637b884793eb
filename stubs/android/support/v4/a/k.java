/*
 * Stand-in for the support library's FragmentActivity: the framework Activity with its fragment
 * manager under the short name the app calls.
 */
package android.support.v4.a;

import android.app.Activity;

public class k extends Activity {

    /** getSupportFragmentManager */
    public o f() {
        return new o(getFragmentManager());
    }
}
