/*
 * Stand-in for Play services' MediaInfo and its Builder (MediaInfo.a_2).
 */
package com.google.android.gms.cast;

import java.util.List;

public class MediaInfo {
    final String contentId;
    String contentType;
    int streamType;
    i metadata;
    List<MediaTrack> tracks;
    /** In ms; 0 when unknown */
    long streamDuration;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    /** getMetadata */
    public i d() {
        return metadata;
    }

    /** getMediaTracks: null when none were set */
    public List<MediaTrack> f() {
        return tracks;
    }

    /** MediaInfo.Builder */
    public static class a_2 {
        private final MediaInfo info;

        public a_2(String contentId) {
            info = new MediaInfo(contentId);
        }

        /** setContentType */
        public a_2 a(String contentType) {
            info.contentType = contentType;
            return this;
        }

        /** setStreamType */
        public a_2 a(int streamType) {
            info.streamType = streamType;
            return this;
        }

        /** setMetadata */
        public a_2 a(i metadata) {
            info.metadata = metadata;
            return this;
        }

        /** setMediaTracks */
        public a_2 a(List<MediaTrack> tracks) {
            info.tracks = tracks;
            return this;
        }

        /** setStreamDuration, in ms */
        public a_2 a(long duration) {
            info.streamDuration = duration;
            return this;
        }

        /** build */
        public MediaInfo a() {
            return info;
        }
    }
}
