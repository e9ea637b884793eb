/*
 * Draws a placeholder for a media file: a rectangle filled with a radial gradient that runs from
 * the background colour at its centre to a darkened colour chosen per file, framed by a border in
 * the background colour.
 */
package com.lorsalor.widget.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.ThumbnailConfig;
import com.lorsalor.thumbnail.BitmapLayout;

/**
 * Draws a radial gradient with a border for a media file.
 */
public class GradientRenderer extends Renderer {

    private final Paint paint = new Paint();
    private final float radius;
    private final int color;
    private final Rational size;

    public GradientRenderer(MediaFile layer, int width, int height) {
        super(layer, width, height);
        // The colour comes from the file's hash, so the same file always gets the same colour.
        int colorIndex = Math.abs(layer.file.hashCode()) % BitmapLayout.COLORS.length;
        int startColor = BitmapLayout.COLORS[colorIndex];
        float[] hsv = new float[3];
        Color.colorToHSV(startColor, hsv);
        // Keeping 20% of the HSV value darkens the colour while keeping its hue.
        hsv[2] = hsv[2] * .2F;
        // Half the area's diagonal, so the gradient reaches the corners: 300x400 gives sqrt(22500
        // + 40000) = 250.
        radius = (float) Math.sqrt((width * width / 4F) + (height * height / 4F));
        color = Color.HSVToColor(hsv);
        // The bounds' size when they are centred: a width of 300 with a left margin of 30 gives
        // 240.
        int w = width - (getLeft() * 2);
        int h = height - (getTop() * 2);
        size = new Rational(w, h);
    }

    @Override
    public void draw(Canvas canvas, int[] offsets, float zoom) {
        // The background color is both the gradient centre and the stroke color.
        int backgroundColor = (ThumbnailConfig.getInstance().getBackgroundColor());
        // Only the horizontal offset moves the rect; its vertical position is fixed at the top
        // margin.
        Rect rect = new Rect(getLeft() + offsets[0],
                getTop(), getLeft() + offsets[0] + size.numerator,
                getTop() + size.denominator);
        canvas.save();
        canvas.clipRect(rect);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            paint.setStrokeWidth(0);
            paint.setShader(new
                    RadialGradient(rect.left + rect.width() / 2, rect.top + rect.height() / 2,
                    radius, backgroundColor, color, Shader.TileMode.CLAMP));
        } else {
            // Before Honeycomb the rect is filled with the plain darkened colour instead of a
            // gradient.
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
        // Clearing the shader makes the border use the plain background colour.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // Integer division: a 240-wide rect gets a 4-pixel border.
        paint.setStrokeWidth(rect.width() / 50);
        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);
        canvas.restore();
    }
}
