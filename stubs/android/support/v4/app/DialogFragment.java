/*
 * Stand-in for the support library's DialogFragment: a Fragment that shows as the framework's
 * dialog fragment does.
 */
package android.support.v4.app;

public class DialogFragment extends Fragment {
}
