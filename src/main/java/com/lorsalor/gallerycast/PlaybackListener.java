package com.lorsalor.gallerycast;

import com.lorsalor.image.MediaDetails;

/**
 * Follows a MediaStream: its state, its position in seconds, its item and its packed volume.
 */
public interface PlaybackListener {
    void onPositionChanged(int state);

    void onBufferingChanged(int seconds);

    void onItemChanged(MediaDetails item);

    void onTrackSelected(int packedVolume);
}
