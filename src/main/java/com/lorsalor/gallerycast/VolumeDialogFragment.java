package com.lorsalor.gallerycast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lorsalor.source.current.CurrentSource;

public class VolumeDialogFragment extends DialogFragment {

    protected class VolumeListener implements DialogInterface.OnKeyListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        /**
         * The dialog is updated before sendVolume, so the views show the new value even before
         * the command completes.
         */
        private void applyVolume(int progress) {
            updateDialog(progress);
            ((MainActivity) getActivity()).sendVolume(progress);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            final int newVol = adjustVolumeForKey(keyCode);
            final boolean consumed;
            // Integer.MIN_VALUE means no change. Only volume keys with volume control are
            // consumed; other keys pass on. A press steps once, on key down.
            if (newVol != Integer.MIN_VALUE) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    applyVolume(newVol);
                }
                consumed = true;
            } else {
                consumed = false;
            }
            return consumed;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            applyVolume(seekBar.getProgress());
        }

        @Override
        public void onClick(View v) {
            MediaStream mediaStream = CurrentSource.getCurrentSource();
            if (mediaStream != null) {
                // Toggle the mute bit
                int newVolume = (mediaStream.getVolume() ^ 0x80000000);
                applyVolume(newVolume);
            }
        }
    }

    protected static void updateViews(int packedVolume, SeekBar seekBar, ImageView muteImage) {
        // The high bit marks mute. The seek bar shows the level without it, and a level of 0 also
        // shows the mute icon.
        seekBar.setProgress(MediaStream.PackedInts.clearHighBit(packedVolume));
        muteImage.setImageResource(MediaStream.PackedInts.isHighBitSet(packedVolume) || packedVolume == 0
                ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
    }

    /**
     * getVolumeRange is read as {min, max}, and each key press moves by max / 20. With max 100 and
     * level 98, up gives min(103, 100) = 100. Clearing the high bit first means a key press also
     * drops mute. Returns Integer.MIN_VALUE when there is no source, no volume control, or the
     * key is not a volume key.
     */
    public static int adjustVolumeForKey(int keyCode) {
        int newVol = Integer.MIN_VALUE;
        MediaStream mediaStream = CurrentSource.getCurrentSource();
        if (mediaStream != null && mediaStream.canSetVolume()) {
            final int[] volRange = mediaStream.getVolumeRange();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    newVol = Math.min(MediaStream.PackedInts.clearHighBit(mediaStream.getVolume()) + volRange[1] / 20, volRange[1]);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    newVol = Math.max(MediaStream.PackedInts.clearHighBit(mediaStream.getVolume()) - volRange[1] / 20, volRange[0]);
                    break;
            }
        }
        return newVol;
    }

    protected void setupDialog(AlertDialog.Builder builder) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.Layout.volume_adjust_item, null);
        final VolumeListener volumeListener = new VolumeListener();
        builder.setView(view).setOnKeyListener(volumeListener);

        final SeekBar seekBar = view.findViewById(R.Id.seekbar);
        final ImageView muteImage = view.findViewById(R.Id.stream_icon);

        final MediaStream mediaStream = CurrentSource.getCurrentSource();
        if (mediaStream != null) {

            // Without volume control the bar is pinned full and disabled, and it gets no listener.
            if (mediaStream.canSetVolume()) {
                final int[] volumeRange = mediaStream.getVolumeRange();
                seekBar.setMax(volumeRange[1]);
                seekBar.setOnSeekBarChangeListener(volumeListener);
                updateViews(mediaStream.getVolume(), seekBar, muteImage);
            } else {
                seekBar.setMax(1);
                seekBar.setProgress(1);
                seekBar.setEnabled(false);
            }
            // A stream without mute shows the unmuted icon and the mute control is disabled, though
            // its listener is still attached.
            if (!mediaStream.canMute()) {
                muteImage.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
                muteImage.setEnabled(false);
            }
            muteImage.setOnClickListener(volumeListener);
        }
    }


    protected void updateDialog(int packedVolume) {
        final Dialog dialog = getDialog();
        // Before the dialog is created there are no views to update, so this does nothing.
        if (dialog != null) {
            final SeekBar seekBar = dialog.findViewById(R.Id.seekbar);
            final ImageView muteImage = dialog.findViewById(R.Id.stream_icon);
            updateViews(packedVolume, seekBar, muteImage);
        }
    }
}
