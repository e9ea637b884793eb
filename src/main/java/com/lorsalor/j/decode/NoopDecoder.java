/*
 * A thumbnailer whose decode ignores its request and entry and always returns null, so it never
 * produces a bitmap.
 */
package com.lorsalor.j.decode;

import android.graphics.Bitmap;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.j.image.Thumbnailer;

public class NoopDecoder extends Thumbnailer{
    @Override
    public Bitmap decode(ThumbRequest request, FileEntry entry) {
        return null;
    }
}
