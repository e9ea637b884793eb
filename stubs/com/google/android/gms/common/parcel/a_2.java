/*
 * Stand-in for Play services' WebImage under one of its two shortened names
 * (common.parcel.a_2; common.a.a_2 extends it): an image at a URL.
 */
package com.google.android.gms.common.parcel;

import android.net.Uri;

public class a_2 {
    private final Uri url;

    public a_2(Uri url) {
        this.url = url;
    }

    /** getUrl */
    public Uri a() {
        return url;
    }
}
