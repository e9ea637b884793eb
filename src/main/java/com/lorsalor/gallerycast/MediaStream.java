package com.lorsalor.gallerycast;

import com.lorsalor.image.MediaDetails;
import com.lorsalor.image.Rational;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A connected remote player. Several names do not match their roles: getDuration is the playback
 * state (-1 unknown, 0 stopped, 1 playing, 2 paused, 3 loading), flush stops, prepare pauses,
 * seekTo sets the volume, setPlaying sets the mute, getSize is the volume with bit 31 set when
 * muted, getTrackIds is the volume range {min, max}, isPlaying and isPrepared tell whether volume
 * and mute can be controlled, getMimeType is the device name and getTitle the device id.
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
        int TRACK_TYPE_TEXT = 2;

        void onTracksChanged(Map<Integer, List<String>> tracks);
    }

    final class Tracks {
        public static final int TRACK_TYPE_AUDIO = 1;

        private Tracks() {
        }
    }

    /**
     * Helpers for the packed volume, whose high bit carries the mute state.
     */
    final class PackedInts {
        private PackedInts() {
        }

        public static int clearHighBit(int value) {
            return value & 0x7fffffff;
        }

        public static boolean isHighBitSet(int value) {
            return (value & 0x80000000) != 0;
        }
    }

    int getDuration();

    void addListener(PlaybackListener listener);

    boolean removeListener(PlaybackListener listener);

    void setSource(MediaDetails media) throws IOException;

    MediaDetails getSource();

    void flush() throws IOException;

    void prepare() throws IOException;

    void setPosition(int seconds) throws IOException;

    int getPosition() throws IOException;

    void release();

    boolean isPlaying();

    boolean isPrepared();

    int[] getTrackIds();

    int getSize();

    void seekTo(int volume) throws IOException;

    void setPlaying(boolean mute) throws IOException;

    void setTrackCallback(TrackInfoListener callback) throws IOException;

    String getTitle();

    String getMimeType();
}
