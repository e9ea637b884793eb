/*
 * Stand-in for Play services' CastMediaControlIntent.
 */
package com.google.android.gms.cast;

/**
 * A null id yields a category ending in "null" here, whereas Play services rejects a null id.
 */
public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
