/*
 * Stand-in for the support library's DialogFragment, under the short names the app calls; the
 * framework DialogFragment under j does the work.
 */
package android.support.v4.a;

import android.app.Dialog;
import android.os.Bundle;

public class i extends j {

    /** onCreateDialog hook */
    public Dialog c(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    /** show */
    public void a(o manager, String tag) {
        show(manager.manager, tag);
    }

    /** dismiss */
    public void b() {
        dismiss();
    }
}
