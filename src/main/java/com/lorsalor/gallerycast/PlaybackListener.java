/*
 * Callbacks that a MediaStream's listeners receive; onVolumeChanged gets the volume with the mute
 * flag in bit 31, as PackedInts reads it.
 */
package com.lorsalor.gallerycast;

import com.lorsalor.image.MediaDetails;

/**
 * Follows a MediaStream: its state, its position in seconds, its item and its packed volume.
 */
public interface PlaybackListener {
    void onStateChanged(int state);

    void onPositionChanged(int seconds);

    void onItemChanged(MediaDetails item);

    void onVolumeChanged(int packedVolume);
}
