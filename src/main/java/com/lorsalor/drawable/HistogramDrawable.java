/*
 * Counts red, green and blue byte values of an encoded image and paints them as three overlapping
 * filled curves. buildHistogram decodes the image in horizontal strips and fills the counts, then
 * buildPaths turns them into closed paths in a 256-by-maxCount space and sets ready. draw does
 * nothing until ready; the first draw renders curves, frame and dividers into an RGB_565 bitmap
 * sized to the bounds, and later draws only blit that bitmap at half alpha. onBoundsChange drops
 * the bitmap when the size changes.
 */
package com.lorsalor.drawable;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.lorsalor.util.AndroidLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HistogramDrawable extends Drawable {
  private final static int[] channelColors = {Color.RED, Color.GREEN, Color.BLUE};
  private final Paint paint = new Paint();
  private final Path[] curves = new Path[3];
  /**
   * Rendered graph at exactly the bounds size; null means the next draw rebuilds it.
   */
  private Bitmap cache;

  private boolean ready;
  /**
   * Counts indexed [channel][byte value]; these exist only between allocateHistogram and
   * buildPaths.
   */
  private transient int[][] histogram;
  private transient int[] columnBuffer;
  /**
   * Tallest count among bins 1 to 254, which sets the vertical scale of all three curves.
   */
  private int maxCount;

  @SuppressWarnings("deprecation")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void draw(Canvas canvas) {
    if (ready) {
      Rect bounds = getBounds();
      if (cache == null) {
        Path[] pathRGB = new Path[curves.length];
          cache = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
          Canvas bmpCanvas = new Canvas(cache);
          Matrix scale = new Matrix();
          // The 256 bins span the width and maxCount spans the height; at 512 px wide each bin is
          // 2 px.
          scale.setScale(bounds.width() / 256f, bounds.height() / (float)maxCount);
          for (int c = 0; c < channelColors.length; c++) {
            pathRGB[c] = new Path();
            curves[c].transform(scale, pathRGB[c]);
          }
          PorterDuffXfermode xfer = null;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // ADD sums the channels where curves overlap, so areas shared by all three turn toward
            // white. Below Honeycomb xfer stays null and each curve just paints over the last.
            xfer = new PorterDuffXfermode(PorterDuff.Mode.ADD);
          }

          paint.setStrokeWidth(2);
          for (int c = 0; c < channelColors.length; c++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(channelColors[c]);
            paint.setXfermode(xfer);
            bmpCanvas.drawPath(pathRGB[c], paint);
          }
          paint.setColor(Color.WHITE);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(4);
          Rect rc = new Rect(2, 2, bounds.width() - 2, bounds.height() - 2);
          bmpCanvas.drawRect(rc, paint);
          // Integer.MAX_VALUE as a colour is white with alpha 0x7F, so the dividers are half
          // transparent.
          paint.setColor(Integer.MAX_VALUE);
          for (int c = 1; c < 3; c++) {
            // Dividers are 2 px wide at one and two thirds of the width.
            int x = c * bounds.width() / 3;
            rc.set(x - 1, 0, x + 1, bounds.height());
            bmpCanvas.drawRect(rc, paint);
          }
          // reset clears the xfermode and stroke settings before the paint is used to blit; alpha
          // 127 draws the cached bitmap half transparent.
          paint.reset();
          paint.setAlpha(127);
      }
      canvas.drawBitmap(cache, bounds.left, bounds.top, paint);
    }
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    // Both setBounds overloads land here, and a change of size discards the cache.
    if (cache != null && (cache.getWidth() != bounds.width() || cache.getHeight() != bounds.height())) {
      cache.recycle();
      cache = null;
    }
  }

  @SuppressWarnings("deprecation")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void buildHistogram(byte[] bits) {
    Bitmap bitmap = null;
    try {
      // If the bytes cannot be decoded, newInstance throws IOException, which the outer catch
      // swallows, so ready stays false and nothing is drawn.
      BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(bits, 0, bits.length, true);
      int width = decoder.getWidth();
      int height = decoder.getHeight();
      allocateHistogram(width);
      // Decode in strips of about 1 MB, row count rounded down to a multiple of 16.
      int bytesPerLine = width * 4;
      // e.g. width 1000 gives 4000 bytes per line and 262 rows, rounded down to 256.
      int segmentSize = 1048576 / bytesPerLine;
      // 0xFFFFFFFF - 15 clears the low four bits. Lines wider than 64 KB still get 16 rows.
      segmentSize = Math.max(segmentSize & (0xFFFFFFFF - 15), 16);
      // A short image gets a single strip of its own height, which also limits the size of raw.
      segmentSize = Math.min(segmentSize, height);

      Rect segmentRect = new Rect(0, 0, width, 0);

      BitmapFactory.Options reuseOptions = new BitmapFactory.Options();
      try {
        // raw holds one full strip at 4 bytes per pixel, and buf writes into it.
        byte[] raw = new byte[width * segmentSize * 4];
        ByteBuffer buf = ByteBuffer.wrap(raw);
        Bitmap segment = null;
        while (segmentRect.top < height) {
          segmentRect.bottom = segmentRect.top + segmentSize;
          // Only full-height strips reuse the previous strip bitmap. The final strip is clipped to
          // the image height and decoded into a bitmap of its own size.
          if (segmentRect.bottom > height) {
            segmentRect.bottom = height;
            reuseOptions.inBitmap = null;
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Reusing the previous strip's bitmap avoids a new allocation each pass; inBitmap
            // exists only from Honeycomb.
            reuseOptions.inBitmap = bitmap;
          }

          segment = decoder.decodeRegion(segmentRect, reuseOptions);
          // The old strip is recycled only when the decoder returned a different bitmap.
          if (bitmap != null && bitmap != segment) {
            bitmap.recycle();
          }
          buf.clear();
          segment.copyPixelsToBuffer(buf);
          // Only the bytes written for this strip are counted.
          int size = buf.position();
          for (int i = 0; i < size; i++) {
            // The first three bytes of each 4-byte pixel count toward channels 0, 1 and 2; the
            // fourth is skipped.
            int currentColor = i & 3;
            if (currentColor < 3) {
              histogram[currentColor][raw[i] & 0xFF]++;
            }
          }
          segmentRect.top = segmentRect.bottom;
          bitmap = segment;
        }
        segment.recycle();

        buildPaths();
      } catch (OutOfMemoryError e) {
        System.gc();
        Log.w(AndroidLogger.loggerName, "Out of Memory Building Histogram");
      }
    } catch (IOException e) {
    }
  }

  public void allocateHistogram(int width) {
    // Create memory for the histogram.
    columnBuffer = new int[width];
    histogram = new int[3][256];
  }

  public void buildPaths() {
    // Compute the scale for the graph.
    for (int c = 0; c < histogram.length; c++) {
      // Bins 0 and 255 are left out of the scale, so a spike of pure black or white does not
      // squash the other bins; those two bins can rise past the top of the graph.
      for(int index = 1; index < (histogram[c].length - 1); index++)
        if (histogram[c][index] > maxCount) {
          maxCount = histogram[c][index];
        }
    }

    for (int c = 0; c < channelColors.length; c++) {
      Path p = curves[c] = new Path();
      // y is flipped: maxCount is the baseline and each bin is drawn at maxCount minus its count,
      // so taller bins reach higher.
      p.moveTo(0, maxCount);
      for (int index = 0; index < 256; index++) {
        p.lineTo(index, maxCount - histogram[c][index]);
      }
      // Dropping back to the baseline and closing makes each curve a fillable area.
      p.lineTo(255, maxCount);
      p.close();
    }
    // ready is set before the counts are released, and draw reads only curves and maxCount.
    ready = true;
    // We are done with the histogram arrays.
    histogram = null;
    columnBuffer = null;
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int i) {
    paint.setAlpha(i);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }
}
