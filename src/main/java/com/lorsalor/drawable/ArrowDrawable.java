/*
 * Strokes a left-pointing arrow drawn on a 64x64 grid, fitted into this drawable's bounds each
 * time setBounds runs. setBounds rotates the shared template about the grid centre, scales it to
 * the bounds width, moves it to the bounds corner and matches the stroke width. draw clips to the
 * bounds, fills the background colour, then strokes the path. setRotation takes effect only at the
 * next setBounds.
 */
package com.lorsalor.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class ArrowDrawable extends BaseIconDrawable {
  private final static Path arrowPath;
  static {
    arrowPath = new Path();
    // The shaft runs left along y=31 to the tip at x=8; the path goes back to the tip between the
    // two barbs so the whole arrow is one open stroke.
    arrowPath.moveTo(55, 31);
    arrowPath.lineTo( 8, 31);
    arrowPath.lineTo(22, 45);
    arrowPath.lineTo( 8, 31);
    arrowPath.lineTo(22, 17);
  }

  protected final Paint paint = new Paint();
  private final Path path = new Path(arrowPath);
  private float rotation;
  private int backgroundColor = Color.TRANSPARENT;

  public ArrowDrawable() {
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);
    paint.setColor(0xCCFFFFFF);
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setStrokeJoin(Paint.Join.BEVEL);
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.save(Canvas.CLIP_SAVE_FLAG);
    canvas.clipRect(getBounds());
    canvas.drawColor(backgroundColor);
    canvas.drawPath(path, paint);
    canvas.restore();
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    super.setBounds(left, top, right, bottom);
    float scale = getScale(left, top, right, bottom);
    Matrix matrix = new Matrix();
    // Rotating about (32,32) before scaling turns the arrow in place; e.g. 180 degrees makes it
    // point right.
    matrix.setRotate(rotation, 32, 32);
    matrix.postScale(scale, scale);
    matrix.postTranslate(left, top);
    arrowPath.transform(matrix, path);
    // For 128-wide bounds the scale is 2, so the stroke becomes 4.
    applyStrokeScale(paint, matrix);
  }

  public void setRotation(float rotation) {
    this.rotation = rotation;
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }
}
