/*
 * Draws a closed polygon with a raised step along its top edge and a slanted lower right side,
 * plus an open two-segment line inside it, from 64-unit templates. setBounds scales both paths and
 * sizes the stroke. draw fills the polygon with the shared fillPaint, then strokes the polygon and
 * the line over it.
 */
package com.lorsalor.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class OutlineDrawable extends BaseIconDrawable {
  private static final Path outlinePath;
  private static final Path linePath;
  static {
    outlinePath = new Path();
    outlinePath.moveTo(51, 24);
    outlinePath.rLineTo( 0, -5);
    outlinePath.rLineTo(-20, 0);
    outlinePath.rLineTo(-4.000000f, -7);
    outlinePath.rLineTo(-19, 0);
    outlinePath.rLineTo( 0, 42);
    outlinePath.rLineTo(43, 0);
    outlinePath.rLineTo( 9.000000f, -30);
    outlinePath.close();

    linePath = new Path();
    linePath.moveTo(51, 24);
    linePath.lineTo(15, 24);
    linePath.lineTo(11, 38);
  }

  private final Path scaledOutline = new Path();
  private final Path scaledLine = new Path();
  private final Paint paint = new Paint();

  @Override
  public void draw(Canvas canvas) {
    // The fill goes first so the strokes, whose SRC mode replaces pixels, sit cleanly on top.
    canvas.drawPath(scaledOutline, fillPaint);
    canvas.drawPath(scaledOutline, paint);
    canvas.drawPath(scaledLine, paint);
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    super.setBounds(left, top, right, bottom);
    Matrix scaleImage = createScaleMatrix(left, top, right, bottom);
    outlinePath.transform(scaleImage, scaledOutline);
    linePath.transform(scaleImage, scaledLine);
    // Copying strokePaint into a per-instance paint keeps the width set by applyStrokeScale out of
    // the shared static paint.
    paint.set(strokePaint);
    applyStrokeScale(paint, scaleImage);
  }
}
