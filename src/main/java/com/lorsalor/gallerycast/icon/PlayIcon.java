/*
 * Draws a right-pointing equilateral triangle that fills the bounds' height and is centred
 * horizontally.
 */
package com.lorsalor.gallerycast.icon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

public class PlayIcon extends IconDrawable {

    public PlayIcon() {
        this(26);
    }

    public PlayIcon(int size) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.size = size;
    }

    /**
     * sqrt(3)/2 is the height-to-side ratio of an equilateral triangle, so the width is the height
     * times this ratio. For example, a height of 26 gives a width of 22.
     */
    private static final float heightRatio = (float) Math.sqrt(3) / 2;
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds=getBounds();
        int triH = bounds.height();
        int triTop = bounds.top;

        int triW = (int)(triH * heightRatio);
        int triLeft = bounds.left + (bounds.width() - triW) / 2;

        Path triangle = new Path();
        triangle.moveTo(triLeft, triTop);
        triangle.lineTo(triLeft, triTop + triH);
        triangle.lineTo(triLeft + triW, triTop + triH / 2);
        triangle.close();
        canvas.drawPath(triangle, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic width matches the triangle, so the default icon is 22 px wide and 26 px
        // high.
        return (int)(size * heightRatio);
    }

}
