/*
 * Controls a connected remote player and reports changes to PlaybackListeners. It covers playback
 * commands, the current MediaDetails source, position in seconds, volume and mute, and the media
 * kinds the player accepts. Volume travels as one packed int, and PackedInts splits it into a
 * level and a mute flag. The resolution constants are width-by-height Rationals.
 */
package com.lorsalor.gallerycast;

import com.lorsalor.image.MediaDetails;
import com.lorsalor.image.Rational;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A connected remote player. getPlaybackState is -1 unknown, 0 stopped, 1 playing, 2 paused, 3
 * loading; getVolume carries the volume with bit 31 set when muted; getVolumeRange is {min, max};
 * canSetVolume and canMute tell whether volume and mute can be controlled.
 */
public interface MediaStream {
    Rational RESOLUTION_720P = new Rational(1280, 720);
    Rational RESOLUTION_1080P = new Rational(1920, 1080);
    Rational RESOLUTION_4K = new Rational(3840, 2160);
    Rational RESOLUTION_8K = new Rational(7680, 4320);

    /**
     * Receives the media kinds the player takes, keyed 0 audio, 1 image, 2 video.
     */
    interface TrackInfoListener {
        /**
         * Same value as the video key of the map passed to onMediaTypes.
         */
        int MEDIA_TYPE_VIDEO = 2;

        void onMediaTypes(Map<Integer, List<String>> tracks);
    }

    final class Tracks {
        /**
         * Same value as the image key of the map passed to onMediaTypes.
         */
        public static final int MEDIA_TYPE_IMAGE = 1;

        private Tracks() {
        }
    }

    /**
     * Helpers for the packed volume, whose high bit carries the mute state.
     */
    final class PackedInts {
        private PackedInts() {
        }

        /**
         * Drops the mute bit to leave the level: a packed 0x80000032 gives 0x32, which is 50.
         */
        public static int clearHighBit(int value) {
            return value & 0x7fffffff;
        }

        /**
         * True exactly when value is negative as an int, which for a packed volume means muted.
         */
        public static boolean isHighBitSet(int value) {
            return (value & 0x80000000) != 0;
        }
    }

    int getPlaybackState();

    void addListener(PlaybackListener listener);

    boolean removeListener(PlaybackListener listener);

    void setSource(MediaDetails media) throws IOException;

    MediaDetails getSource();

    void stop() throws IOException;

    void pause() throws IOException;

    void setPosition(int seconds) throws IOException;

    int getPosition() throws IOException;

    void release();

    boolean canSetVolume();

    boolean canMute();

    int[] getVolumeRange();

    /**
     * Packed like onVolumeChanged's value, so read it through PackedInts before showing it.
     */
    int getVolume();

    void setVolume(int volume) throws IOException;

    void setMute(boolean mute) throws IOException;

    void requestMediaTypes(TrackInfoListener callback) throws IOException;

    String getDeviceId();

    String getDeviceName();
}
