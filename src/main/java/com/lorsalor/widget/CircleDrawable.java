/*
 * Draws the inherited arrow drawable at fixed square bounds from (x, y) with the given size,
 * rotation and colour, using twice the inherited stroke width.
 */
package com.lorsalor.widget;

import com.lorsalor.drawable.ArrowDrawable;

public class CircleDrawable extends ArrowDrawable {

    public CircleDrawable(int x, int y, int size, float rotation, int color) {
        super();
        setRotation(rotation);
        setBackgroundColor(color);
        // Goes to the superclass because this class's own setBounds ignores every call.
        super.setBounds(x, y, x + size, y + size);
        paint.setStrokeWidth(paint.getStrokeWidth() * 2);
    }

    // Bounds are fixed at construction time.
    @Override
    public void setBounds(int left, int top, int right, int bottom) {

    }
}
