/*
 * Draws a holder's bitmap turned by the difference between the holder's rotation and the requested
 * one. It is scaled to fit the area and shifted so that the rotated image lands inside the bounds.
 * The constructor fixes the scales, and draw() rebuilds the matrix on each call from the current
 * zoom and offsets, then draws any drawables on top.
 */
package com.lorsalor.widget.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.thumbnail.BitmapLayout;
import com.lorsalor.widget.BitmapHolder;

/**
 * Renders a rotated bitmap.  Use ScaledBitmapRenderer to just scale a bitmap.
 */
public class BitmapRenderer extends Renderer {

    private final Bitmap bitmap;
    private final float rotation, baseScale, offsetScale;
    private final Matrix matrix = new Matrix();
    private final Rational mediaSize;

    public BitmapRenderer(MediaFile layer, int width, int height,
                          float rotation, BitmapHolder holder) {
        super(layer, width, height);
        bitmap = holder.getBitmap();
        this.rotation = BitmapLayout.angleDifference(holder.getRotation(), rotation);
        // baseScale fits the rotated bitmap itself, while offsetScale fits the media's full
        // dimensions, because rotationOffset is given in media pixels.
        baseScale = BitmapLayout.fitScale(width, height, BitmapLayout.bitmapSize(bitmap, this.rotation));

        //We scale true offsets to fit the desired bitmap size.
        offsetScale = BitmapLayout.fitScale(width, height, layer.getDimensions());
        mediaSize = layer.getDimensions();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }


    @Override
    public void draw(Canvas canvas, int[] offsets, float zoom) {
        Bitmap bitmap = getBitmap();
        synchronized (bitmap) {
            if (!bitmap.isRecycled()) {
                float scale = baseScale * zoom;
                int[] offset = BitmapLayout.rotationOffset(mediaSize.numerator, mediaSize.denominator, rotation);
                matrix.setRotate(rotation);
                // preScale applies the scale before the rotation, and postTranslate moves the
                // result in canvas pixels.
                matrix.preScale(scale, scale);
                matrix.postTranslate(getLeft() + offsets[0] + (offset[0] * offsetScale),
                        getTop() + offsets[1] + (offset[1] * offsetScale));
                canvas.drawBitmap(bitmap, matrix, null);
            }
        }
        super.draw(canvas, offsets, zoom);
    }
}
