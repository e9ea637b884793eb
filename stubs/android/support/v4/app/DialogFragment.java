/*
 * Stand-in: the support DialogFragment under its real name is the same class as i.
 */
package android.support.v4.app;

public class DialogFragment extends android.support.v4.a.i {
}
