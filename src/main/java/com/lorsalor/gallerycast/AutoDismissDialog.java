/*
 * A volume dialog that closes itself three seconds after it attaches or after its last volume
 * update. onCreateDialog builds the dialog through setupDialog, then moves its window toward the
 * top of the screen and turns off the dimmed background. A CountDownTimer starts in onAttach and
 * is replaced on each updateDialog call, so every update restarts the countdown. When the timer
 * finishes, it posts this object to the UI thread, where run dismisses the dialog. onDismiss
 * cancels the timer and clears it.
 */
package com.lorsalor.gallerycast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class AutoDismissDialog extends VolumeDialogFragment implements Runnable {
    public static final String TAG = AutoDismissDialog.class.getSimpleName();

    private AutoDismissTimer timer;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setupDialog(builder);
        final Dialog dialog = builder.create();
        //Position near top of screen.
        final Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER;
        // verticalMargin is a fraction of the screen height, so 0.1f puts the top edge about a
        // tenth of the way down.
        params.verticalMargin = 0.1f;
        window.setAttributes(params);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        timer = new AutoDismissTimer();
        timer.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The timer is cleared here, so a tick after the dialog closes cannot call dismiss again.
        super.onDismiss(dialog);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void updateDialog(int packedVolume) {
        super.updateDialog(packedVolume);
        // The old timer must be cancelled before it is replaced; otherwise it would still fire and
        // close the dialog early.
        if (timer != null) {
            timer.cancel();
        }
        timer = new AutoDismissTimer();
        timer.start();
    }

    @Override
    public void run() {
        try {
            dismiss();
        } catch (IllegalStateException boundIssue) {
            //No-op, dialog has already closed
        }
    }

    private class AutoDismissTimer extends CountDownTimer {

        public AutoDismissTimer() {
            // The total time and the interval are both 3000 ms, so only onFinish matters and
            // onTick has no work.
            super(3000, 3000);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Activity activity = getActivity();
            // getActivity returns null once the fragment is detached, and then nothing is posted.
            if (activity != null) {
                activity.runOnUiThread(AutoDismissDialog.this);
            }
        }
    }
}
