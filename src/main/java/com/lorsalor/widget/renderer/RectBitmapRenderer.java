/*
 * Draws the holder's bitmap stretched over the fitted bounds, shifted by the offsets, and then the
 * overlay drawables.
 */
package com.lorsalor.widget.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.lorsalor.j.image.MediaFile;
import com.lorsalor.widget.BitmapHolder;

/**
 * Draws the bitmap stretched over the renderer bounds.
 */
public class RectBitmapRenderer extends Renderer {

    private final Bitmap bitmap;
    private final Rect rect = new Rect();

    public RectBitmapRenderer(MediaFile layer, int width, int height, BitmapHolder h) {
        super(layer, width, height);
        bitmap = h.getBitmap();
    }

    @Override
    public void draw(Canvas canvas, int[] offsets, float zoom) {
        rect.set(bounds);
        rect.offset(offsets[0], offsets[1]);
        // A null source rect takes the whole bitmap, which is stretched to the rect whatever its
        // aspect ratio.
        canvas.drawBitmap(bitmap, null, rect, null);
        super.draw(canvas, offsets, zoom);
    }
}
