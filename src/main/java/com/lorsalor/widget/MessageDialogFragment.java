/*
 * Shows an alert dialog with a title, a message and one OK button. newInstance stores both strings
 * in the fragment's arguments Bundle, and onCreateDialog reads them back, so the text survives
 * when the framework recreates the fragment.
 */
package com.lorsalor.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class MessageDialogFragment extends android.support.v4.app.DialogFragment {
    public static MessageDialogFragment newInstance(String title, String message) {
        final Bundle bundle = new Bundle(3);
        bundle.putString("title", title);
        bundle.putString("message", message);
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        builder.setMessage(getArguments().getString("message"));
        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
