/*
 * Base for the renderers: it keeps the media file and the bounds fitted inside the drawing area,
 * and it draws overlay drawables. Subclasses draw their content first and then call super.draw()
 * so that the drawables land in the same shifted bounds.
 */
package com.lorsalor.widget.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.thumbnail.BitmapLayout;

import java.util.ArrayList;

/**
 * Draws a media file to a canvas.
 */
public abstract class Renderer {

    public final MediaFile layer;
    protected final Rect bounds;
    /**
     * Created together with tempRect on the first addDrawable(), so both are null until then.
     */
    private ArrayList<Drawable> drawables;
    private Rect tempRect;

    protected Renderer(MediaFile layer, int width, int height) {
        this(layer, width, height, layer.getDimensions());
    }

    /**
     * Fits the bounds to the given size after rotating it by the layer's rotation.
     * A null size or one with a zero numerator fills the whole area.
     */
    protected Renderer(MediaFile layer, int width, int height, Rational rotatedSize) {
        this.layer = layer;
        if (rotatedSize == null || rotatedSize.numerator == 0) {
            bounds = new Rect(0, 0, width, height);
        } else {
            // The size is rotated first, so a 90-degree layer fits its swapped width and height
            // into the area.
            rotatedSize = BitmapLayout.rotatedSize(rotatedSize, layer.getRotation());
            bounds = BitmapLayout.fitRect(width, height, rotatedSize);
        }
    }

    public final int getLeft() {
        return bounds.left;
    }

    public final int getTop() {
        return bounds.top;
    }

    public void addDrawable(Drawable d) {
        if (drawables == null) {
            drawables = new ArrayList<Drawable>(2);
            tempRect = new Rect();
        }
        drawables.add(d);
    }

    public void draw(Canvas canvas, int[] offsets, float zoom) {
        if (drawables != null) {
            // A single reused rect avoids an allocation on each frame.
            tempRect.set(bounds);
            tempRect.offset(offsets[0], offsets[1]);
            for (Drawable d : drawables) {
                d.setBounds(tempRect);
                d.draw(canvas);
            }
        }
    }
}
