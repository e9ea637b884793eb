/*
 * Stand-in for the support library's Fragment: the framework's fragment, whose callbacks the app
 * overrides under their own names. Its fragment manager is the framework's. It extends the
 * framework DialogFragment so that the support DialogFragment can be a Fragment; only that one
 * turns the dialog on.
 */
package android.support.v4.app;

import android.os.Bundle;

public class Fragment extends android.app.DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(this instanceof DialogFragment);
    }
}
