/*
 * Stand-in for Play services' CastMediaControlIntent (cast.f).
 */
package com.google.android.gms.cast;

public final class f {
    private f() {
    }

    /** categoryForCast */
    public static String a(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
