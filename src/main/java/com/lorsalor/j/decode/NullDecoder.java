package com.lorsalor.j.decode;

import android.graphics.Bitmap;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.Rational;
import com.lorsalor.j.image.ThumbRequest;

public class NullDecoder extends BitmapDecoder{
    /**
     * Shared instance. Because decode always returns null, the bounds pass never runs, and
     * size updates are ignored.
     */
    public final static NullDecoder NONE = new NullDecoder();

    @Override
    public Bitmap decode(ThumbRequest request, FileEntry entry) {
        return null;
    }

    @Override
    protected Object decodeObject(ThumbRequest request, FileEntry entry) {
        return null;
    }

    @Override
    public void setSize(Rational target) {
        // ignore
    }
}
