package com.lorsalor.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class MessageDialogFragment extends android.support.v4.a.i {
    public static MessageDialogFragment newInstance(String title, String message) {
        // Only the two keys below are stored.
        final Bundle bundle = new Bundle(3);
        bundle.putString("title", title);
        bundle.putString("message", message);
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.g(bundle);
        return dialog;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(l());
        // The keys here must match those written in newInstance.
        builder.setTitle(j().getString("title"));
        builder.setMessage(j().getString("message"));
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
