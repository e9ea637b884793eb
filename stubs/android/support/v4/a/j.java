/*
 * Stand-in for the support library's Fragment, under the short names the app calls. It hands on
 * to the framework's fragments: each framework callback calls the app's short hook, never the
 * reverse. It extends the framework DialogFragment so that the support DialogFragment (i) can be a
 * j; only i turns the dialog on.
 */
package android.support.v4.a;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class j extends android.app.DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(this instanceof i);
    }

    /** getActivity */
    public final k l() {
        return (k) getActivity();
    }

    /** getResources */
    public final Resources m() {
        return getResources();
    }

    /** getFragmentManager */
    public final o n() {
        return new o(getFragmentManager());
    }

    /** getView */
    public final View t() {
        return getView();
    }

    /** getArguments */
    public final Bundle j() {
        return getArguments();
    }

    /** setArguments */
    public final void g(Bundle args) {
        setArguments(args);
    }

    /** getString */
    public final String b(int resId) {
        return getString(resId);
    }

    /** getText */
    public final CharSequence a(int resId) {
        return getText(resId);
    }

    /** setHasOptionsMenu */
    public final void e(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    /** startActivity */
    public final void a(Intent intent) {
        startActivity(intent);
    }

    /** onAttach hook */
    public void a(Activity activity) {
    }

    /** onCreateView hook */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onSaveInstanceState hook */
    public void e(Bundle outState) {
    }

    /** onResume hook */
    public void f() {
    }

    /** onDestroyView hook */
    public void e() {
    }

    /** onCreateOptionsMenu hook */
    public void a(Menu menu, MenuInflater inflater) {
    }

    /** onPrepareOptionsMenu hook */
    public void a(Menu menu) {
    }

    /** onOptionsItemSelected hook */
    public boolean a(MenuItem item) {
        return false;
    }

    /** onActivityResult hook */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        a(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        e(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        f();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        e();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        a(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }
}
