/*
 * Offers to open a separate importer app. The alert can be cancelled, and its OK button asks the
 * PackageManager for that package's launch intent and starts it.
 */
package com.lorsalor.gallerycast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ImporterDialog extends android.support.v4.app.DialogFragment {
    public static final String TAG = ImporterDialog.class.getSimpleName();

    /**
     * getActivity is used without a null check, so this listener assumes the fragment is still
     * attached when the button is pressed.
     */
    final DialogInterface.OnClickListener importListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                PackageManager manager = getActivity().getPackageManager();
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and then the click does nothing.
                Intent i = manager.getLaunchIntentForPackage("com.lanmebex.nexususb.importer");
                if (i != null) {
                    startActivity(i);
                }
            } catch (ActivityNotFoundException anfe) {
                //Not likely to happen, no-op
            }
        }

    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.String.exposeNMIWebServer)
                .setMessage(R.String.exposeNMIWebServerBody)
                .setPositiveButton(android.R.string.ok, importListener)
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
