/*
 * Draws a bitmap stretched to the source's fitted size and grown by zoom from the bounds' top-left
 * corner. Images are sized by the media's dimensions and other media by the bitmap's own pixels.
 * Drawables are drawn on top afterwards.
 */
package com.lorsalor.widget.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.thumbnail.BitmapLayout;
import com.lorsalor.util.AndroidLogger;
import com.lorsalor.widget.BitmapHolder;

public class ScaledBitmapRenderer extends Renderer {

    private final Bitmap bitmap;
    private final float scaledWidth, scaledHeight;
    private final Rect dstRect = new Rect();

    public ScaledBitmapRenderer(MediaFile layer, int width, int height, BitmapHolder holder) {
        // sourceSize() runs twice because nothing can be computed and stored before the super
        // call.
        super(layer, width, height, sourceSize(layer, holder));
        Rational scaled = sourceSize(layer, holder);
        float scale;
        // Missing dimensions fill the whole area at scale 1, and the case is logged.
        if (scaled == null) {
            scaled = new Rational(width, height);
            scale = 1;
            Log.wtf(AndroidLogger.loggerName, "ScaledRenderer null dim "+layer.getDurationMs());
        } else {
            scaled = BitmapLayout.rotatedSize(scaled, layer.getRotation());
            scale = BitmapLayout.fitScale(width, height, scaled);
        }
        scaledWidth = scaled.numerator * scale;
        scaledHeight = scaled.denominator * scale;
        bitmap = holder.getBitmap();
    }

    private static Rational sourceSize(MediaFile layer, BitmapHolder holder) {
        if (layer instanceof BaseImage) {
            return layer.getDimensions();
        }
        Bitmap bitmap = holder.getBitmap();
        return new Rational(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void draw(Canvas canvas, int[] offsets, float zoom) {
        int x = getLeft() + offsets[0], y = getTop() + offsets[1];
        // At zoom 1.5 a scaled width of 200 draws 300 pixels wide, growing right and down from the
        // corner.
        dstRect.set(x, y, x + (int) (scaledWidth * zoom), y + (int) (scaledHeight * zoom));
        synchronized (bitmap) {
            // A recycled bitmap is skipped and logged, but the drawables are still drawn.
            if (bitmap.isRecycled()) {
                Log.d(AndroidLogger.loggerName, "ScaledRenderer.draw() Recycled bitmap");
            } else {
                canvas.drawBitmap(bitmap, null, dstRect, null);
            }
        }
        super.draw(canvas, offsets, zoom);
    }
}
