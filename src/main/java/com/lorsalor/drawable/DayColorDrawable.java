/*
 * Draws a vertical stripe on the left edge, coloured by the day of year of a timestamp. Any two
 * timestamps on the same day of year get the same colour.
 */
package com.lorsalor.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.lorsalor.thumbnail.BitmapLayout;

import java.util.Calendar;

public class DayColorDrawable extends Drawable {
  private final Paint paint = new Paint();

  public DayColorDrawable(long time) {
    setTime(time);
  }

  public void setTime(long date) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(date);
    // Day of year runs 1 to 366 and wraps on the table length; with 8 entries, day 10 would pick
    // index 2.
    int color = BitmapLayout.COLORS[cal.get(Calendar.DAY_OF_YEAR) % BitmapLayout.COLORS.length];
    paint.setStyle(Paint.Style.STROKE);
    // Clearing the top bit caps alpha at 0x7F, so an opaque table colour becomes about half
    // transparent.
    paint.setColor(color & 0x7FFFFFFF);
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    super.setBounds(left, top, right, bottom);
    // The stroke is a 32nd of the width; 320 px wide gives 10.
    paint.setStrokeWidth((right - left) >>> 5);
  }
  @Override
  public void draw(Canvas canvas) {
    // Placing the line half a stroke in keeps the whole stripe right of x=0, relative to the
    // canvas origin.
    float pad = paint.getStrokeWidth() / 2;
    canvas.drawLine(pad, 0, pad, getBounds().height(), paint);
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
}
