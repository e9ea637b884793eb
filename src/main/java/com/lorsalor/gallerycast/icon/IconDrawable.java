/*
 * Base drawable for square icons. Subclasses set size and draw their shape with the shared paint,
 * which carries a shadow, the palette background colour and anti-aliasing. The base draw only
 * floods the canvas with tint when one is set.
 */
package com.lorsalor.gallerycast.icon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class IconDrawable extends Drawable {
    protected Paint paint = new Paint();
    /**
     * These are static, so the offsets read in the constructor are shared by every icon. Both
     * default to 0.
     */
    protected static int shadowDx;
    protected static int shadowDy;
    protected int size;
    protected Integer tint;

    public IconDrawable() {
        paint.setShadowLayer(2, shadowDx, shadowDy, 0xc0808080);
        paint.setColor(ColorPalette.getBackgroundColor());
        paint.setAntiAlias(true);
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas canvas) {
        if (tint != null) {
            canvas.drawColor(tint);
        }
    }
}
