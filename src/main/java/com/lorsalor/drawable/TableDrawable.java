/*
 * Draws rows of strings as text columns over a half-transparent black rounded rectangle. The
 * constructor takes text size and colour from the theme's TextAppearance, then layout measures
 * every cell once to fix padding, row height, baseline, column offsets and the content rectangle.
 * layout runs only from the constructor, and draw reuses its results on every call.
 */
package com.lorsalor.drawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class TableDrawable extends Drawable {
  private final Paint paint;
  private final List<String[]> rows;
  private final Rect contentBounds = new Rect();
  private final RectF backgroundRect = new RectF();
  private final int topInset;
  private int baseline;
  private int padding;
  private int rowHeight;
  private int columnOffsets[];

  public TableDrawable(List<String[]> rows, Context context, int topInset) {
    this.rows = rows;
    this.topInset = topInset;
    paint = new Paint();
    TypedArray array = context.getTheme().obtainStyledAttributes(
        android.R.style.TextAppearance,
        new int[]{ android.R.attr.textSize, android.R.attr.textColor});
    // 16 px and white are used when the theme lacks those attributes.
    paint.setTextSize(array.getDimension(0, 16));
    paint.setColor(array.getColor(1, Color.WHITE));
    array.recycle();
    layout();
  }

  private void layout () {
    Rect rect = new Rect();
    // Determine size and columns.
    rowHeight = 0;
    contentBounds.set(0, 0, 0, 0);
    List<Integer> columnWidths = new ArrayList<Integer> (3);
    for (String[] row : rows) {
      while (row.length > columnWidths.size()) {
        columnWidths.add(0);
      }
      for (int col = 0; col < row.length; col++) {
        String msg = row[col];
        paint.getTextBounds(msg, 0, msg.length(), rect);
        // The first cell measured sets the metrics for all rows: a 20 px tall cell gives padding
        // 6, rowHeight 26 and baseline 12 below its top.
        if (rowHeight == 0) {
          // 30% padding.
          padding = rect.height() * 3 / 10;
          rowHeight = rect.height() + padding;
          baseline = -rect.top + padding *2;
        }
        // Skip last column.
        if (col < row.length-1 && columnWidths.get(col) < rect.right) {
          columnWidths.set(col, rect.right);
        }
        int previousWidth = col == 0 ? 0 : columnWidths.get(col-1);
        // The content edge is the previous column's width plus this cell's width.
        contentBounds.right = Math.max(contentBounds.right, previousWidth + rect.right);
      }
      contentBounds.bottom += rowHeight;
    }
    // The box gets one padding below the last row and two on the right, then moves down and right
    // by one padding.
    contentBounds.bottom += padding;
    contentBounds.right += padding * 2;
    contentBounds.offset(padding, padding);

    columnOffsets = new int[columnWidths.size()];
    for (int c = 1; c < columnOffsets.length; c++) {
      // Column c starts at the widest text of column c-1 plus a quarter row height; column 0
      // widest at 100 and rowHeight 26 put column 1 at 106.
      columnOffsets[c] = columnWidths.get(c-1) + ((rowHeight >> 2));
    }
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // When the bounds start above topInset the table moves down to it; topInset 50 and top 20 give
    // an inset of 30.
    int inset = bounds.top >= topInset ? 0 : topInset - bounds.top;
    // One paint serves the background and the text, so the text colour is saved and restored
    // afterwards.
    int color = paint.getColor();
    paint.setColor(Color.BLACK);
    paint.setAlpha(127);
    paint.setStyle(Paint.Style.FILL);
    backgroundRect.set(contentBounds);
    backgroundRect.offset(bounds.left, bounds.top + inset);
    canvas.drawRoundRect(backgroundRect, padding, padding, paint);

    // STROKE style draws the glyphs as outlines.
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(color);
    int y = inset + baseline;
    for (String[] row : rows) {
      for (int c = 0; c < row.length; c++) {
        int x = padding * 2 + bounds.left + columnOffsets[c];
        canvas.drawText(row[c], x, bounds.top + y, paint);
      }
      y += rowHeight;
    }
  }

  @Override
  public void setAlpha(int i) {
    paint.setAlpha(i);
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
