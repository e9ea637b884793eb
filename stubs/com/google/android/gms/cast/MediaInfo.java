/*
 * Stand-in for Play services' MediaInfo and its Builder.
 */
package com.google.android.gms.cast;

import java.util.List;

public class MediaInfo {
    final String contentId;
    String contentType;
    int streamType;
    MediaMetadata metadata;
    List<MediaTrack> tracks;
    /** In ms; 0 when unknown */
    long streamDuration;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    /** Null when none were set */
    public List<MediaTrack> getMediaTracks() {
        return tracks;
    }

    public static class Builder {
        private final MediaInfo info;

        /**
         * Play services' Builder throws IllegalArgumentException for a null or empty content id;
         * here any id is taken.
         */
        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        /**
         * Play services rejects an unknown stream type with IllegalArgumentException; here any int
         * is stored unchecked.
         */
        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> tracks) {
            info.tracks = tracks;
            return this;
        }

        /** In ms */
        public Builder setStreamDuration(long duration) {
            info.streamDuration = duration;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
