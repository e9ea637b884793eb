/*
 * Receives the outcome of a bitmap load: on success the bitmap, which may be null, with its item
 * and request, and on failure the throwable with the same item and request.
 */
package com.lorsalor.widget.loader;

import android.graphics.Bitmap;

import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.ThumbRequest;

public interface BitmapCallback {
    public void onBitmapLoaded(Bitmap result, MetaFile image, ThumbRequest requested);
    public void onBitmapFailed(Throwable e, MetaFile image, ThumbRequest requested);

}
