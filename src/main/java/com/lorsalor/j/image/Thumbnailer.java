package com.lorsalor.j.image;

import android.graphics.Bitmap;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.Rational;
import com.lorsalor.thumbnail.BitmapLayout;

import java.io.IOException;

/**
 * Decodes and caches thumbnails
 *
 */
public abstract class Thumbnailer {
    /**
     * Shared by all thumbnailers. Because ByteLruCache sizes entries by array length, this caps
     * the total at 131072 bytes.
     */
    protected static final ByteLruCache cache = new ByteLruCache(128 * 1024);

    /** Check if a thumbnail is cached */
    public static boolean isCached(String key) {
        return cache.getBytes(key) != null;
    }

    /**
     * Pixel size of the decoded image, or null until it is known.
     */
    protected Rational size;

    /**
     * Decode a thumbnail
     *
     * @throws IOException
     */
    public abstract Bitmap decode(ThumbRequest request, FileEntry file) throws IOException;

    /**
     * Writes a sample size into request.options from the requested bounds, the known size and the
     * rotation. Call this before decoding.
     */
    protected void prepareRequest(final ThumbRequest request) {
        BitmapLayout.setSampleSize(request.width, request.height, size, request.getRotation(),
                request.options);
    }

    public Rational getSize() {
        return size;
    }

    public void setSize(Rational size) {
        this.size = size;
    }

    protected void ensureSize(Bitmap bitmap) {
        // Only fills the size when it is unknown, using the first decoded bitmap.
        if (this.size == null && bitmap != null) {
            this.size = new Rational(bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
