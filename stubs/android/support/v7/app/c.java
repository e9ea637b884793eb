/*
 * Stand-in for the support library's AppCompatActivity: the framework activity's action bar under
 * the short name the app calls.
 */
package android.support.v7.app;

public class c extends android.support.v4.a.k {

    /** getSupportActionBar */
    public ActionBar g() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
