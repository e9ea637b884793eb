/*
 * Asks the user to confirm a disconnect for the named device. Pressing the positive button runs a
 * DisconnectTask, which clears the current source on a background thread.
 */
package com.lorsalor.gallerycast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Confirmation for dropping the current cast. The title is the device name passed to newInstance.
 */
public class DisconnectDialog  extends VolumeDialogFragment {
    public static final String TAG = DisconnectDialog.class.getSimpleName();

    /**
     * A new DisconnectTask is created on each click, because an AsyncTask instance can execute
     * only once.
     */
    private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final DisconnectTask disconnectTask = new DisconnectTask();
            disconnectTask.execute();
        }
    };

    public static DisconnectDialog newInstance(CharSequence deviceName) {
        Bundle args = new Bundle(1);
        // Intent.EXTRA_TITLE serves only as the bundle key, and onCreateDialog reads the title
        // back under the same key.
        args.putCharSequence(Intent.EXTRA_TITLE, deviceName);
        DisconnectDialog dialog = new DisconnectDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create this dialog through newInstance; otherwise getArguments returns null and this
        // line throws.
        CharSequence title =  getArguments().getCharSequence(Intent.EXTRA_TITLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setIcon(R.Drawable.ic_cast_connected_white_24dp)
                .setPositiveButton(R.String.disconnect, confirmListener);
        // setupDialog runs after the title, icon and button are set, on the same builder.
        setupDialog(builder);
        return builder.create();
    }
}
