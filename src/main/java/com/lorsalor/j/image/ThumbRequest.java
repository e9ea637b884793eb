/*
 * Carries one decode's context, bounds, rotation and BitmapFactory options, into which
 * thumbnailers write a sample size before decoding. The bounds are fixed at construction, and only
 * the rotation can change afterwards, through setRotationIfUnknown.
 */
package com.lorsalor.j.image;

import android.content.Context;
import android.graphics.BitmapFactory;

public class ThumbRequest {
    public final Context context;
    public final BitmapFactory.Options options;
    public final int width;
    public final int height;
    private float rotation;
    public String path;
    /**
     * Unbounded size with a rotation of 0.
     */
    public ThumbRequest(final Context context, final BitmapFactory.Options options, final String path) {
        this(context, Integer.MAX_VALUE, Integer.MAX_VALUE, 0f, options, path);
    }

    public ThumbRequest(final Context context, final int width, final int height,
            final float rotation, final BitmapFactory.Options options, final String path) {
        this.context = context;
        // A null argument is replaced with default options, so decoders always get an options
        // object.
        this.options = options == null ? new BitmapFactory.Options() : options;
        // Only negative bounds are rejected; zero is accepted.
        if (width < 0 || height < 0) {
            throw new RuntimeException("Width and height must be > 0 " + width + " x " + height);
        }
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.path = path;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * The rotation is replaced only when it is exactly 360. Otherwise the value given at
     * construction stays.
     */
    public void setRotationIfUnknown(float value) {
        if (rotation == 360)
            rotation = value;
    }
}
