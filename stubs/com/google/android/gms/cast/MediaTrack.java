/*
 * Stand-in for Play services' MediaTrack and its Builder.
 */
package com.google.android.gms.cast;

public class MediaTrack {
    final long id;
    final int type;
    int subtype;
    String name;
    String contentId;
    String language;

    MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public static class Builder {
        private final MediaTrack track;

        /**
         * Play services' Builder throws IllegalArgumentException for an unknown track type; here
         * any int is kept.
         */
        public Builder(long id, int type) {
            track = new MediaTrack(id, type);
        }

        public Builder setName(String name) {
            track.name = name;
            return this;
        }

        /**
         * Play services also rejects a subtype that does not fit the track type; no such check is
         * made here.
         */
        public Builder setSubtype(int subtype) {
            track.subtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            track.contentId = contentId;
            return this;
        }

        public Builder setLanguage(String language) {
            track.language = language;
            return this;
        }

        public MediaTrack build() {
            return track;
        }
    }
}
