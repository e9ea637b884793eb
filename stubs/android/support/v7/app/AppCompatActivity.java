/*
 * Stand-in for the support library's AppCompatActivity: the framework activity, with its action
 * bar behind the support ActionBar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper each call, unlike the support class.
        return bar == null ? null : new ActionBar(bar);
    }
}
