/*
 * Stand-in for Play services' MediaMetadata: a media type and string values by key.
 */
package com.google.android.gms.cast;

import java.util.LinkedHashMap;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_PHOTO = 4;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mediaType;
    final Map<String, String> values = new LinkedHashMap<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public int getMediaType() {
        return mediaType;
    }
}
