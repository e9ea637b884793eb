/*
 * Stand-in for the support library's FragmentManager, handing on to the framework's.
 */
package android.support.v4.a;

import android.app.FragmentManager;
import android.os.Bundle;

public class o {
    final FragmentManager manager;

    o(FragmentManager manager) {
        this.manager = manager;
    }

    /** findFragmentByTag */
    public j a(String tag) {
        return (j) manager.findFragmentByTag(tag);
    }

    /** putFragment */
    public void a(Bundle bundle, String key, j fragment) {
        manager.putFragment(bundle, key, fragment);
    }

    /** getFragment */
    public j a(Bundle bundle, String key) {
        return (j) manager.getFragment(bundle, key);
    }
}
