/*
 * Stand-in for Play services' WebImage under its other shortened name (common.a.a_2), as the
 * in-tree creator common.a.b builds it from a parcel: the same class as common.parcel.a_2.
 */
package com.google.android.gms.common.a;

import android.net.Uri;

public class a_2 extends com.google.android.gms.common.parcel.a_2 {
    public a_2(int versionCode, Uri url, int width, int height) {
        super(url);
    }
}
