/*
 * Stand-in for Play services' MediaMetadata: a media type (1 movie, 4 photo) and string
 * values by key.
 */
package com.google.android.gms.cast;

import java.util.LinkedHashMap;
import java.util.Map;

public class MediaMetadata {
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
