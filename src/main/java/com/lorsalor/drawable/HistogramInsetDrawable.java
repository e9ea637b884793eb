/*
 * Places a HistogramDrawable as a thumbnail inside larger bounds and passes draw, alpha, colour
 * filter and opacity through to it.
 */
package com.lorsalor.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class HistogramInsetDrawable extends Drawable {
  private final Rect bounds = new Rect();
  private final HistogramDrawable histogram;
  private final int offset;

  public HistogramInsetDrawable(HistogramDrawable histogram, int offset) {
    this.histogram = histogram;
    this.offset = offset;
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    int width = bounds.width();
    // Wide bounds put the histogram top right, otherwise bottom left.
    boolean wideLayout = width > bounds.height();
    // e.g. 1200x800 is wide: the thumbnail is 400x200, and the margin 1200>>>7 is 9. For 800x1200
    // the thumbnail is also 400x200, and the margin, taken from the height, is 9.
    int thumbWidth = width / (wideLayout ? 3 : 2);
    int thumbHeight = thumbWidth / 2;
    int margin = (wideLayout ? width : bounds.height()) >>> 7;
    if (wideLayout) {
      this.bounds.set(bounds.right - thumbWidth, bounds.top, bounds.right, thumbHeight + bounds.top);
      // The box moves left by the margin and down by offset plus the margin; the portrait layout
      // ignores offset.
      this.bounds.offset(-margin, offset + margin);
    } else {
      this.bounds.set(bounds.left, bounds.bottom - thumbHeight, bounds.left + thumbWidth, bounds.bottom);
      this.bounds.offset(margin, -margin);
    }
    histogram.setBounds(this.bounds);
  }

  @Override
  public void draw(Canvas canvas) {
    histogram.draw(canvas);
  }

  @Override
  public int getOpacity() {
    return histogram.getOpacity();
  }

  @Override
  public void setAlpha(int i) {
    histogram.setAlpha(i);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    histogram.setColorFilter(cf);
  }
}
