/*
 * Stand-in for Play services' MediaMetadata (cast.i): a media type (1 movie, 4 photo) and string
 * values by key.
 */
package com.google.android.gms.cast;

import java.util.LinkedHashMap;
import java.util.Map;

public class i {
    private final int mediaType;
    final Map<String, String> values = new LinkedHashMap<>();

    public i(int mediaType) {
        this.mediaType = mediaType;
    }

    /** putString */
    public void a(String key, String value) {
        values.put(key, value);
    }

    /** getMediaType */
    public int a() {
        return mediaType;
    }
}
