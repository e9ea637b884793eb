/*
 * Stand-in for Play services' MediaTrack and its Builder (MediaTrack.a_2).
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

    /** getId */
    public long a() {
        return id;
    }

    /** MediaTrack.Builder */
    public static class a_2 {
        private final MediaTrack track;

        public a_2(long id, int type) {
            track = new MediaTrack(id, type);
        }

        /** setName */
        public a_2 b(String name) {
            track.name = name;
            return this;
        }

        /** setSubtype */
        public a_2 a(int subtype) {
            track.subtype = subtype;
            return this;
        }

        /** setContentId */
        public a_2 a(String contentId) {
            track.contentId = contentId;
            return this;
        }

        /** setLanguage */
        public a_2 c(String language) {
            track.language = language;
            return this;
        }

        /** build */
        public MediaTrack a() {
            return track;
        }
    }
}
