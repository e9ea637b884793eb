/*
 * Stand-in for Play services' WebImage: an image at a URL.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    /** As the in-tree WebImageCreator builds it from a parcel */
    public WebImage(int versionCode, Uri url, int width, int height) {
        // Width and height are dropped here, while Play services' WebImage keeps them for getWidth
        // and getHeight.
        this(url);
    }

    public Uri getUrl() {
        return url;
    }
}
