/*
 * Tells the user a video cannot be played, with the file name as the title. Its neutral button
 * searches the app market for a player matching the file's extension. The name travels in the
 * fragment's arguments bundle, set by newInstance and read back by both the title and the search.
 */
package com.lorsalor.gallerycast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorsalor.image.MediaUtils;

public class MissingPlayerDialog extends android.support.v4.app.DialogFragment {

    public static final String TAG = MissingPlayerDialog.class.getSimpleName();
    /**
     * Builds the market query from the extension followed by "+player". ActivityNotFoundException
     * is swallowed, so without a market app the dialog simply closes.
     */
    final DialogInterface.OnClickListener searchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final String videoFileName = getVideoFileName();
                String ext = MediaUtils.getFileExtension(videoFileName);
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=" + ext + "+player&c=apps")));
            } catch (final ActivityNotFoundException e) {
                // no market application
            }
        }
    };

    private String getVideoFileName() {
        return getArguments().getString("videoFileName");
    }

    /**
     * The name goes into the arguments Bundle, so it is still there when the system recreates the
     * dialog.
     */
    public static MissingPlayerDialog newInstance(final String videoFileName) {
        final Bundle arguments = new Bundle(1);
        arguments.putString("videoFileName", videoFileName);
        final MissingPlayerDialog dialog = new MissingPlayerDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getVideoFileName())
                .setMessage(R.String.cannotPlayVideo)
                .setPositiveButton(R.String.ok, null)
                .setNeutralButton(R.String.findOne, searchListener);
        return builder.create();
    }

}
