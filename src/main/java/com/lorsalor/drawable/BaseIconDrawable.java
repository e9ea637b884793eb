/*
 * Base for icon drawables whose paths are authored on a 64x64 grid. Subclasses call getScale or
 * createScaleMatrix from setBounds to map their paths onto the bounds, and applyStrokeScale to
 * size strokes to match. fillPaint and strokePaint are static, so every subclass instance shares
 * them and any change reaches all icons. setAlpha and setColorFilter have empty bodies here.
 */
package com.lorsalor.drawable;

import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

public abstract class BaseIconDrawable extends Drawable {
  protected static final Paint fillPaint = new Paint();
  protected static final Paint strokePaint = new Paint();
  static {
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setAntiAlias(false);
    fillPaint.setColor(0xCCFFFFFF);

    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setAntiAlias(true);
    strokePaint.setColor(0xCC333333);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    // SRC makes stroke pixels replace what is under them, including the 0xCC alpha, instead of
    // blending over the fill.
    strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
  }

  @Override
  public int getIntrinsicWidth() {
    // All paths are scaled for 64x64 source.
    return 64;
  }

  @Override
  public int getIntrinsicHeight() {
    // All paths are scaled for 64x64 source.
    return 64;
  }

  /**
   * Only width is used, so the paths stay square in tall or wide bounds; 128 wide gives 2.0 and
   * zero width gives 0.
   */
  protected float getScale(int left, int top, int right, int bottom) {
    int width = right - left;
    return width / (float)getIntrinsicWidth();
  }

  protected Matrix createScaleMatrix(int left, int top, int right, int bottom) {
    float scale = getScale(left, top, right, bottom);
    Matrix m = new Matrix();
    m.setScale(scale, scale);
    return m;
  }

  protected void applyStrokeScale(Paint p, Matrix m) {
    float radius = 2;
    // mapRadius of 2 under a uniform scale s gives 2s, and rotation does not change it.
    float scaledRadius = m.mapRadius(radius);
    p.setStrokeWidth(scaledRadius);
  }

  @Override
  public void setAlpha(int i) {

  }

  @Override
  public void setColorFilter(ColorFilter cf) {

  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
