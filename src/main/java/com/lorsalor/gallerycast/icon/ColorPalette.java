/*
 * Picks the icon background colour by API level, with one value before Honeycomb and another
 * after.
 */
package com.lorsalor.gallerycast.icon;

import android.os.Build;

public class ColorPalette {

    public static int getBackgroundColor() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                ? 0xccb2b2b2 : 0xccffffff;
    }

}
