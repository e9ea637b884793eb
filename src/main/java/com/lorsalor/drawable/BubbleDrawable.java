/*
 * Fills a speech-bubble shape, pointed on the left with a curved tail on the right, from a 64-unit
 * template. The template and paint are static and shared. Each instance keeps its own copy,
 * rescaled on setBounds.
 */
package com.lorsalor.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class BubbleDrawable extends BaseIconDrawable {
  private static final Path bubblePath;
  private static final Paint paint = new Paint();
  static {
    paint.setColor(0xCCFFFFFF);
    paint.setAntiAlias(true);
    bubblePath = new Path();
    bubblePath.moveTo(28, 12);
    bubblePath.rLineTo(-21, 20);
    bubblePath.rLineTo( 21, 20);
    bubblePath.rLineTo(0, -14);
    bubblePath.rCubicTo(24.129978f, 0, 25.343159f, 9.2935f, 29, 13);
    bubblePath.rCubicTo(0, -16.2f, -6.68688f, -26.6327f, -29, -27);
    bubblePath.close();
  }

  private final Path path = new Path(bubblePath);

  @Override
  public void draw(Canvas canvas) {
    canvas.drawPath(path, paint);
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    super.setBounds(left, top, right, bottom);
    Matrix scaleImage = createScaleMatrix(left, top, right, bottom);
    // The matrix only scales, so the path sits at the canvas origin rather than at the bounds'
    // left and top.
    bubblePath.transform(scaleImage, path);
  }
}
