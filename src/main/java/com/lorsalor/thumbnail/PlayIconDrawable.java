/*
 * Draws a play symbol, a circle outline with a filled triangle, centered in its bounds using a
 * half-transparent background-colour paint.
 */
package com.lorsalor.thumbnail;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lorsalor.j.image.ThumbnailConfig;

public class PlayIconDrawable extends Drawable {
	protected final Paint paint = new Paint();

	public PlayIconDrawable() {
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeWidth(4.0f);
		paint.setColor(ThumbnailConfig.getInstance().getBackgroundColor());
		// Set after setColor, which replaces alpha with the colour's own.
		paint.setAlpha(0x80);
	}

	@Override
	public void draw(Canvas canvas) {
		drawPlayIcon(canvas, paint);
	}

	public void drawPlayIcon(Canvas canvas, Paint paint) {
		final Rect bounds = getBounds();
		final int boundsWidth = bounds.width();
		final int boundsHeight = bounds.height();
		// The radius is an eighth of the width: 160 pixels gives 20.
		final int iconSize = boundsWidth / 4 / 2;
		paint.setStyle(Style.STROKE);
		canvas.drawCircle(bounds.left + boundsWidth / 2, bounds.top
				+ boundsHeight / 2, iconSize, paint);
		Path path = new Path();
		// The triangle runs from (0,0) up to (0,-s), right to (s,-s/2) and back, so it points
		// right.
		path.lineTo(0, -iconSize);
		path.lineTo(iconSize, -iconSize / 2);
		path.lineTo(0, 0);
		path.close();
		// Moves the triangle into the circle, nudged right by s/10: for a 160-pixel square and s
		// of 20 it spans x 72..92 and y 70..90 around the center at 80,80.
		path.offset(bounds.left+(boundsWidth - iconSize) / 2 + iconSize / 10, bounds.top
				+ (boundsHeight - iconSize) / 2 + iconSize);
		paint.setStyle(Style.FILL_AND_STROKE);
		canvas.drawPath(path, paint);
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
}
