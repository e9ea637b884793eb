/*
 * Draws a pause symbol as two rounded bars over the optional tint.
 */
package com.lorsalor.gallerycast.icon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PauseIcon extends IconDrawable {

    public PauseIcon(int size) {
        this.size = size;
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        RectF chunk = new RectF(getBounds());
        // The width is split into fifths: two for each bar and one for the gap. For example, 25 px
        // gives bars at 0–10 and 15–25.
        int chunkW = (int)chunk.width() / 5;
        chunk.right = chunk.left + chunkW * 2;
        canvas.drawRoundRect(chunk, 2, 2, paint);
        chunk.left += chunkW * 3;
        chunk.right = chunk.left + chunkW * 2;
        canvas.drawRoundRect(chunk, 2, 2, paint);

    }


}
