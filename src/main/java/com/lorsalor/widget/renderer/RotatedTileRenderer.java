package com.lorsalor.widget.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.thumbnail.BitmapLayout;
import com.lorsalor.widget.loader.RegionTileLayer;

import java.util.List;

public class RotatedTileRenderer extends Renderer {

    private final RegionTileLayer.TileProvider tileProvider;
    private final float rotation;
    private final Rational imageSize;
    private final Rational rotatedSize;
    private final Matrix matrix = new Matrix();

    /**
     * Constructor for a single media file.
     *
     * @param layer    source media file
     * @param width    width of the area to draw in
     * @param height   height of the area to draw in
     * @param provider Provide tiles
     */
    public RotatedTileRenderer(MediaFile layer, int width, int height,
                               RegionTileLayer.TileProvider provider) {
        super(layer, width, height);
        this.tileProvider = provider;
        rotation = layer.getRotation();
        imageSize = layer.getDimensions();
        // Size after the rotation, used to bound panning in computeTileRect.
        rotatedSize = BitmapLayout.rotatedSize(imageSize, rotation);
    }

    /**
     * Computes the bounds needed for the tile layers to fill the view.
     *
     * @param width  Width of the target view
     * @param height Height of the target view
     * @param zoom   The zoom factor
     * @return The Rect which may be negative or larger than the width or height.
     */
    public Rect computeTileRect(int width, int height, float zoom) {
        float scale = tileProvider.getScale() * zoom;
        int left, top, right, bottom;
        int w = (int) (scale * rotatedSize.numerator);
        int h = (int) (scale * rotatedSize.denominator);
        // Smaller than the view: offset may range from 0 to the spare space. Larger: from the
        // negative overflow to 0. Example: width 1000, w 1500 gives -500 to 0, then shifted by the
        // bounds origin.
        if (w < width) {
            left = 0;
            right = width - w;
        } else {
            left = width - w;
            right = 0;
        }
        if (h < height) {
            top = 0;
            bottom = height - h;
        } else {
            top = height - h;
            bottom = 0;
        }
        return new Rect(left - getLeft(), top - getTop(), right - getLeft(), bottom - getTop());
    }

    @Override
    public void draw(Canvas canvas, int[] offsets, float zoom) {
        // A snapshot, so the list lock is not held while drawing.
        List<RegionTileLayer.Tile> tiles = tileProvider.getTiles();
        // Rotating about the origin moves content into negative space. Shifting x by the image
        // height (90) or width (180) and y by its height (180) or width (270) brings it back;
        // values are in image pixels, scaled by baseScale.
        float[] delta = new float[]{
                rotation == 90 ? imageSize.denominator : rotation == 180 ? imageSize.numerator : 0,
                rotation == 180 ? imageSize.denominator : rotation == 270 ? imageSize.numerator : 0
        };
        float baseScale = zoom * tileProvider.getScale();
        for (RegionTileLayer.Tile t : tiles) {
            // Tile bitmaps hold 1/sampleSize of the image pixels. The origin is divided into
            // bitmap pixels, and the scale is multiplied back. Example: sampleSize 2, left 2048
            // becomes 1024.
            float scale = baseScale * t.sampleSize;
            Bitmap bitmap = t.getBitmap();
            matrix.setTranslate(t.left / t.sampleSize, t.top / t.sampleSize);
            matrix.postRotate(rotation);
            matrix.postScale(scale, scale);
            matrix.postTranslate(getLeft() + offsets[0] + (delta[0] * baseScale),
                    getTop() + offsets[1] + (delta[1] * baseScale));
            // Same lock as Tile.recycle; recycled bitmaps are skipped.
            synchronized (bitmap) {
                if (!bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, matrix, null);
                }
            }
        }
    }
}
