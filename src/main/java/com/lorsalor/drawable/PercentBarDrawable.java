/*
 * Strokes a rectangle outline across percent of the bounds width, in the accent colour at half
 * alpha. The stroke thickens with percent.
 */
package com.lorsalor.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lanmebex.resources.Resources2;

public class PercentBarDrawable extends Drawable {
  private final Paint paint = new Paint();
  private final int percent;

  public PercentBarDrawable(Context context, int percent) {
    this.percent = percent;
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(context.getResources().getColor(Resources2.ColorRes.colorAccent));
    // Alpha is set after the colour because setColor overwrites alpha.
    paint.setAlpha(127);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    float pad = paint.getStrokeWidth() / 2;
    // Integer maths: 600 wide at 50 percent puts the right edge at 300 minus the half stroke,
    // measured from the canvas origin.
    canvas.drawRect(pad, pad, (bounds.width() * percent / 100) - pad, bounds.height() - pad, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    super.setBounds(left, top, right, bottom);
    // 600 wide at 50 percent gives 600*50/1200 = 25; 0 percent gives width 0, which Android draws
    // as a hairline.
    paint.setStrokeWidth((right - left) * percent / 1200);
  }
}
