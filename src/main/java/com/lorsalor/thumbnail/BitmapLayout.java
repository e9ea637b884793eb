package com.lorsalor.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.lorsalor.image.Rational;

public class BitmapLayout {
    public final static int[] COLORS = {
            Color.RED,
            Color.YELLOW,
            Color.GREEN,
            Color.CYAN,
            Color.BLUE,
            Color.MAGENTA};

    /**
     * Picks a power-of-two inSampleSize such that the decoded image still fills more than half the
     * target. An undefined image size falls back to 4.
     */
    public static void setSampleSize(int width, int height,
                                     Rational imageSize, float rotation,
                                     BitmapFactory.Options decodeOptions) {
        if (imageSize == Rational.UNDEFINED || imageSize == null) {
            decodeOptions.inSampleSize = 4;
        } else {
            decodeOptions.inSampleSize = 1;
            float fitScale = fitScale(width, height, rotatedSize(imageSize, rotation));
            // Example: fitScale 0.2 doubles to 0.4, then 0.8, giving sample size 4.
            while (fitScale <= 0.5f) {
                decodeOptions.inSampleSize *= 2;
                fitScale *= 2f;
            }
        }
    }

    /**
     * Corner shift that brings a bitmap rotated about the origin back to positive coordinates. 90
     * shifts x, 270 shifts y and 180 shifts both.
     */
    public static int[] rotationOffset(int width, int height, float rotation) {
        return new int[]{
                ((rotation == 90f) || (rotation == 180f)) ? width : 0,
                ((rotation == 180f) || (rotation == 270f)) ? height : 0};
    }

    /**
     * Determines the uprighted size of a bitmap after rotation.
     *
     * @param bitmap   the bitmap
     * @param rotation the rotation in degrees
     * @return the rotated size
     */
    public static final Rational bitmapSize(Bitmap bitmap, float rotation) {
        return sizeAfterRotation(bitmap.getWidth(), bitmap.getHeight(), rotation);
    }

    public static final Rational rotatedSize(Rational rotatable, float rotation) {
        // Any rotation other than 0 or 180 swaps width and height.
        return (rotation == 0 || rotation == 180)
                ?
                rotatable : rotatable.reciprocal();
    }

    public static final Rational sizeAfterRotation(int widthPx, int heightPx, float rotation) {
        return (rotation == 0 || rotation == 180)
                ?
                new Rational(widthPx, heightPx) : new Rational(heightPx, widthPx);
    }

    /**
     * Gets the offset to center the bitmap on the canvas while fitting entirely on the screen
     *
     * @param cw         canvas width
     * @param ch         canvas height
     * @param imageRatio the aspect ratio of the image to draw
     * @return a point that represents the upper left corner
     */
    public static int[] centerOffset(int cw, int ch, Rational imageRatio) {
        float scale = fitScale(cw, ch, imageRatio);
        int mappedWidth = (int) (imageRatio.numerator * scale);
        int mappedHeight = (int) (imageRatio.denominator * scale);
        int dw = cw - mappedWidth;
        int dh = ch - mappedHeight;
        // Only one axis gets a margin; the fitted axis touches the canvas. Example: 1920x1080
        // canvas and ratio 4/3 give scale 360, 1440x1080 and offset {240, 0}.
        return dw > dh ? new int[]{dw / 2, 0} : new int[]{0, dh / 2};
    }


    /**
     * Gets the area to draw the image on the canvas.
     *
     * @param cw         canvas width
     * @param ch         canvas height
     * @param imageRatio the aspect ratio of the image to draw
     * @return the rectangle to draw the image into
     */
    public static Rect fitRect(int cw, int ch, Rational imageRatio) {
        float scale = fitScale(cw, ch, imageRatio);
        int mappedWidth = (int) (imageRatio.numerator * scale);
        int mappedHeight = (int) (imageRatio.denominator * scale);
        int dw = cw - mappedWidth;
        int dh = ch - mappedHeight;
        final Rect rect;
        // The same fit as centerOffset, returned as a rectangle.
        if (dw > dh) {
            rect = new Rect(0, 0, cw - dw, ch);
            rect.offset(dw / 2, 0);
        } else {
            rect = new Rect(0, 0, cw, ch - dh);
            rect.offset(0, dh / 2);
        }
        return rect;
    }

    /**
     * Gets the scale factor to fit an image into a canvas while maintaining its aspect
     *
     * @param cw the canvas pixel width
     * @param ch the canvas pixel height
     * @return the scale
     */
    public static float fitScale(int cw, int ch, Rational imageRatio) {
        return Math.min(
                (float) cw / (float) imageRatio.numerator,
                (float) ch / (float) imageRatio.denominator);
    }

    /**
     * Fits a bitmap to a canvas centering horizontally and fitting to the top vertically.
     * Modifies the draw rectangle object.
     *
     * @param cw         the canvas width
     * @param src        the bitmap to draw
     * @param dst the rectangle that is modified
     */
    public static void fitToWidth(int cw, Bitmap src, final Rect dst) {
        // Fits within a cw by cw square, scaled by the longer side and top aligned.
        float scale = Math.min((float) cw / src.getWidth(), (float) cw / src.getHeight());
        int mappedWidth = (int) (src.getWidth() * scale);
        int mappedHeight = (int) (src.getHeight() * scale);
        int dx = (cw - mappedWidth) / 2;
        int dy = 0;
        dst.set(dx, dy, mappedWidth + dx, mappedHeight + dy);
    }

    /**
     * Fits a bitmap to a canvas by scaling to the smallest dimension and centering in the larger direction
     *
     * @param cw     the canvas width
     * @param ch     the canvas height
     * @param src    the bitmap to draw
     * @param dst    the rectangle that is modified
     */
    public static void fitInside(int cw, int ch, Bitmap src, Rect dst) {
        float scale = fitScale(cw, ch, new Rational(src.getWidth(), src.getHeight()));
        placeCentered(scale, cw, ch, src, dst);
    }

    private static void placeCentered(float scale, int cw, int ch, Bitmap src, Rect dst) {
        int mappedWidth = (int) (src.getWidth() * scale);
        int mappedHeight = (int) (src.getHeight() * scale);
        int dx = (cw - mappedWidth) / 2;
        int dy = (ch - mappedHeight) / 2;
        dst.set(dx, dy, mappedWidth + dx, mappedHeight + dy);
    }

    /**
     * Fits a bitmap to a canvas by cropping to the center
     *
     * @param c      the canvas width and height
     * @param src    the bitmap to draw
     * @param dst the rectangle that is modified
     */
    public static void cropFill(int c, Bitmap src, final Rect dst) {
        // The max scale makes the shorter side fill the square; the overflow goes negative on both
        // sides. Example: 200x100 into 100 gives scale 1 and dx -50.
        float scale = Math.max((float) c / src.getWidth(), (float) c / src.getHeight());
        placeCentered(scale, c, c, src, dst);
    }

    public static void centerUnscaled(int cw, Bitmap src, Rect ioRect) {
        int width = src.getWidth();
        int height = src.getHeight();
        int dx = (cw - width) / 2;
        // The box is square, so cw is used for both axes.
        int dy = (cw - height) / 2;
        ioRect.set(dx, dy, width + dx, height + dy);
    }

    /**
     * For angles in [0, 360) the result also lies in [0, 360). Example: a 350 and b 10 give 20.
     */
    public static float angleDifference(float a, float b) {
        float delta = b - a;
        if (delta < 0) {
            delta += 360;
        }
        return delta;
    }

    public static Bitmap rotateAndScale(Bitmap src, float degrees, float scale, boolean filter) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, filter);
    }

    /**
     * bounds must be in rotated coordinates. min and max restore ordering, since rotation swaps
     * which corner is top left.
     */
    public static void rotateRect(Rect rect, int rotation, Rect bounds) {
        //the bounds should be the rotated coordinates
        int[] topLeft = rotatePoint(rect.left, rect.top, rotation, bounds);
        int[] bottomRight = rotatePoint(rect.right, rect.bottom, rotation, bounds);
        rect.set(Math.min(topLeft[0], bottomRight[0]),
                Math.min(topLeft[1], bottomRight[1]),
                Math.max(topLeft[0], bottomRight[0]),
                Math.max(topLeft[1], bottomRight[1]));
    }

    /**
     * Only 0, 90, 180 and 270 are accepted; anything else throws. Example for 90: (x, y) becomes
     * (y, bounds.bottom - x).
     */
    private static int[] rotatePoint(int x, int y, int rotation, Rect bounds) {
        int rx, ry;
        switch (rotation) {
            case 0:
                rx = x;
                ry = y;
                break;
            case 90:
                rx = y;
                ry = bounds.bottom - x;
                break;
            case 180:
                rx = bounds.right - x;
                ry = bounds.bottom - y;
                break;
            case 270:
                rx = bounds.right - y;
                ry = x;
                break;
            default:
                throw new RuntimeException("Unsupported rotatation " + rotation);
        }
        return new int[]{rx, ry};
    }

    public static void unrotateRect(Rect rect, int rotation, Rect bounds) {
        switch (rotation) {
            case 0:
                break;
            case 90:
            case 270:
                // For 90 and 270 the rect is transposed before and after rotateRect.
                rect.set(rect.top, rect.left, rect.bottom, rect.right);
                rotateRect(rect, rotation, bounds);
                rect.set(rect.top, rect.left, rect.bottom, rect.right);
                break;
            case 180:
                rotateRect(rect, rotation, bounds);
                break;
            default:
                throw new RuntimeException("Unsupported rotatation " + rotation);
        }
    }
}
