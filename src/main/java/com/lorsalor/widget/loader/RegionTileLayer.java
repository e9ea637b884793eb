/*
 * Keeps a list of decoded tiles that cover the visible part of an image, decoding each grid cell
 * through a BitmapRegionDecoder when refresh() runs. refresh() marks the layer RUNNING, aligns the
 * visible rect outward to a grid of 512*sampleSize cells, and works out which tiles to drop and
 * which to decode. It decodes the missing ones, reusing old bitmaps of matching size where it can,
 * then marks the layer READY and calls deliverResult(). Renderers read copies of the list through
 * TileProvider, and checkReady() demotes the layer to STALE once the viewport leaves the covered
 * bounds. The bounds monitor guards state changes, tiles is a synchronized list, and the decoder's
 * lock keeps release() from recycling it during a decode.
 */
package com.lorsalor.widget.loader;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;

import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.thumbnail.BitmapLayout;
import com.lorsalor.widget.ImageJob;
import com.lorsalor.widget.ImageMediator;
import com.lorsalor.widget.ImageSlot;
import com.lorsalor.widget.Refreshable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages a set of decoded bitmap tiles covering the visible region of an image.
 */
public class RegionTileLayer extends ImageJob implements Refreshable {

    /**
     * Created on the first refresh() and kept for later ones; release() recycles it, and the
     * decode loop checks isRecycled() under its lock before each tile.
     */
    private BitmapRegionDecoder regionDecoder;
    private final List<Tile> tiles = Collections.synchronizedList(new ArrayList<Tile>());
    /**
     * Area covered by the current tiles, in unrotated image coordinates, which checkReady() tests
     * against the viewport; the object is also the lock for state changes, and it starts as a
     * zero-size rect at Integer.MIN_VALUE.
     */
    private final Rect bounds = new Rect(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
    /**
     * Volatile so that isReady() sees the latest state from other threads without taking a lock.
     */
    private volatile State tileState = State.EMPTY;
    private final ImageMediator.Viewport viewport;

    /**
     * Bound to its layer through setCallback(), and every getter reads the owner, so it is usable
     * only after that call.
     */
    public static class TileProvider implements ImageSlot {

        private RegionTileLayer owner;

        @Override
        public MediaFile getSource() {
            return owner.mediaFile;
        }

        public List<Tile> getTiles() {
            // A copy, so callers can iterate it without holding the list's lock while refresh()
            // adds or removes tiles.
            return new ArrayList<Tile>(owner.tiles);
        }

        public float getScale() {
            return owner.viewport.getScale();
        }

        public boolean isReady() {
            return owner.isReady();
        }

        @Override
        public void setCallback(ImageJob callback) {
            owner = (RegionTileLayer) callback;
        }
    }

    @Override
    public ImageSlot getLoader() {
        return getTileProvider();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RegionTileLayer(BaseImage image, ImageMediator mediator,
                           ImageMediator.Viewport viewport) {
        // The new provider becomes the base class's loader, which getTileProvider() casts back.
        super(image, mediator, new TileProvider());
        this.viewport = viewport;
        decodeOptions.inPreferQualityOverSpeed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Mutable decodes let a bitmap serve later as inBitmap when a tile at another position
            // is decoded into it.
            decodeOptions.inMutable = true;
        }
    }

    private enum State {
        /**
         * Empty tile set
         */
        EMPTY,
        /**
         * Tile set is not empty but not completely represent the current view
         */
        STALE,
        /**
         * The Tile set is bring builted on the background thread
         */
        RUNNING,
        /**
         * The Tile set represents the current view
         */
        READY
    }

    public boolean isReady() {
        return tileState == State.READY;
    }

    /**
     * Checks if the tile layer set is ready and representative of the current viewport
     * Not thread safe. Caller is responsible for synchronization on the viewport.
     *
     * @return true if the tile layer is ready
     */
    public boolean checkReady() {
        // Only ever downgrades the state; a layer that is not READY stays so until refresh()
        // finishes.
        if (!viewport.containsVisible(bounds)) {
            tileState = State.STALE;
        }
        return isReady();
    }

    @Override
    public void run() {
        throw new RuntimeException("Should not be called!");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void refresh() {
        //TODO(performance) don't update if we have close enough.
        synchronized (bounds) {
            // RUNNING is set under the bounds lock, so a clearTiles() during the refresh sets
            // EMPTY, and the READY step below then leaves it as it is.
            tileState = State.RUNNING;
        }
        if (regionDecoder == null) {
            try {
                regionDecoder = ((ImageMediator)listener).createDecoder((BaseImage) mediaFile);
            } catch (IOException e) {
                onError(e);
                return;
            }
        }
        Rect imageRect = viewport.getImageRect();
        Rect newBounds = new Rect();
        int sampleSize;
        boolean valid;

        int extent;
        synchronized (viewport) {
            viewport.getVisibleRect(newBounds);
            sampleSize = viewport.getSampleSize();
            // Tile side in image pixels: with sampleSize 2 each cell spans 1024 image pixels and
            // decodes to a 512-pixel bitmap.
            extent = 512 * sampleSize;
            //Align the visible rect outwards to the tile grid
            int offset = extent - 1;
            // With extent 512 the mask is ~511: a left of 700 becomes 512 and a right of 1300
            // becomes (1300+511)&~511 = 1536; the rounding lands on multiples of extent only when
            // extent is a power of two.
            int mask = ~offset;
            newBounds.set(newBounds.left & mask,
                    newBounds.top & mask,
                    (newBounds.right + offset) & mask,
                    (newBounds.bottom + offset) & mask);
            // When the aligned rect does not overlap the image, the else branch clears every tile.
            valid = newBounds.intersect(imageRect);
            if (valid) {
                //Edges on the image border are pushed far out so they always count as covered
                int left = newBounds.left == 0 ? Integer.MIN_VALUE / 2 : newBounds.left;
                int top = newBounds.top == 0 ? Integer.MIN_VALUE / 2 : newBounds.top;
                int right = newBounds.right == imageRect.right ? Integer.MAX_VALUE / 2 : newBounds.right;
                int bottom = newBounds.bottom == imageRect.bottom ? Integer.MAX_VALUE / 2 : newBounds.bottom;
                bounds.set(left, top, right, bottom);
                // The grid rect is stored in unrotated form using the viewport's orientation, the
                // form checkReady() compares it in.
                BitmapLayout.unrotateRect(bounds, viewport.getOrientation(), imageRect);
            }
        }
        if (valid) {
            ArrayList<Tile> newTiles = new ArrayList<Tile>();
            // Each tile is keyed by its top-left corner and sample size.
            for (int x = newBounds.left; x < newBounds.right; x += extent) {
                for (int y = newBounds.top; y < newBounds.bottom; y += extent) {
                    // A 1024x512 aligned area with extent 512 yields tiles at (0,0) and (512,0)
                    // when it starts at the origin.
                    newTiles.add(new Tile(x, y, sampleSize));
                }
            }
            // Tile.equals compares left, top and sampleSize, so after a zoom that changes
            // sampleSize every tile counts as new and every old one as droppable.
            ArrayList<Tile> oldTiles = new ArrayList<Tile>(tiles.size());
            //Iterating a synchronized list requires holding its lock
            synchronized (tiles) {
                for (Tile tile : tiles) {
                    if (!newTiles.contains(tile)) {
                        oldTiles.add(tile);
                    }
                }
                newTiles.removeAll(tiles);
                //At this point oldTiles contains the bitmaps we can drop from tiles
                //And newTiles contains the bitmap we need to add to tiles
            }
            // Dropped tiles leave the visible list before decoding starts, so renderers stop
            // drawing them before their bitmaps are reused.
            tiles.removeAll(oldTiles);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                //inBitmap is not available, so old bitmaps can't be reused
                recycleTiles(oldTiles);
                oldTiles.clear();
            }
            for (Tile tile : newTiles) {
                // Taking the lock per tile lets release() recycle the decoder between tiles, after
                // which the loop stops.
                synchronized (regionDecoder) {
                    if (regionDecoder.isRecycled()) {
                        break;
                    }
                    decodeOptions.inSampleSize = tile.sampleSize;
                    // Cells on the image's right or bottom edge are clipped and are smaller than
                    // extent, so they can reuse only old bitmaps of that exact size.
                    newBounds.set(tile.left, tile.top,
                            Math.min(tile.left + extent, imageRect.right),
                            Math.min(tile.top + extent, imageRect.bottom));
                    try {
                        Tile inTile = null;
                        for (Tile t : oldTiles) {
                            if (t.bitmap.getWidth() == newBounds.width() &&
                                    t.bitmap.getHeight() == newBounds.height()) {
                                // Removing from oldTiles mid-loop is followed at once by break, so
                                // the iterator is not used after the change.
                                oldTiles.remove(t);
                                inTile = t;
                                decodeOptions.inBitmap = inTile.bitmap;
                                break;
                            }
                        }
                        tile.bitmap = regionDecoder.decodeRegion(newBounds, decodeOptions);
                        if (inTile != null) {
                            // Clearing inBitmap keeps the next decode from writing into this
                            // bitmap; the old tile is recycled only when the decoder returned a
                            // different bitmap, because otherwise that bitmap now belongs to the
                            // new tile.
                            decodeOptions.inBitmap = null;
                            if (inTile.bitmap != tile.bitmap) {
                                inTile.recycle();
                            }
                        }
                        // A null decode result is left out of the list rather than stored as an
                        // empty tile.
                        if (tile.bitmap != null) {
                            tiles.add(tile);
                        }
                    } catch (OutOfMemoryError e) {
                        // After an out-of-memory error the remaining tiles are skipped, yet the
                        // tiles decoded so far stay and the state below still becomes READY.
                        onError(e);
                        break;
                    }
                }
            }
            synchronized (bounds) {
                if (tileState == State.RUNNING) {
                    tileState = State.READY;
                }
            }
            // Old bitmaps that no decode took over are recycled only after the new tiles are in
            // place.
            recycleTiles(oldTiles);
        } else {
            clearTiles();
            synchronized (bounds) {
                if (tileState == State.RUNNING) {
                    tileState = State.EMPTY;
                }
            }
        }
        deliverResult();
    }

    public TileProvider getTileProvider() {
        return (TileProvider) loader;
    }

    public void release() {
        if (regionDecoder != null) {
            // Recycling under the decoder's lock waits for a decodeRegion() in progress to finish.
            synchronized (regionDecoder) {
                regionDecoder.recycle();
            }
        }
        clearTiles();
    }

    public void clearTiles() {
        // Holding bounds through the whole clear makes the list and the EMPTY state change
        // together with respect to refresh()'s state checks.
        synchronized (bounds) {
            ArrayList<Tile> oldTiles;
            synchronized (tiles) {
                oldTiles = new ArrayList<Tile>(tiles);
                tiles.clear();
            }
            recycleTiles(oldTiles);
            tileState = State.EMPTY;
        }
    }

    private void recycleTiles(ArrayList<Tile> tiles) {
        for (Tile tile : tiles) {
            tile.recycle();
        }
    }

    /**
     * Identified by its grid corner and sample size; refresh() sets its bitmap after the tile is
     * built.
     */
    public static class Tile {
        //TODO consider making immutable
        public final int left, top, sampleSize;
        private Bitmap bitmap;

        private Tile(int left, int top, int sampleSize) {
            this.left = left;
            this.top = top;
            this.sampleSize = sampleSize;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public String toString() {
            return left + " x " + top + " x" + sampleSize;
        }

        @Override
        public boolean equals(Object o) {
            Tile tile = (Tile) o;
            return tile.left == left && tile.top == top && tile.sampleSize == sampleSize;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields that equals compares, so equal tiles share a hash.
            return (left << 16) | top | sampleSize;
        }

        private void recycle() {
            // Renderers check isRecycled() under this same bitmap lock before drawing, so a bitmap
            // is never recycled during a draw.
            synchronized (bitmap) {
                bitmap.recycle();
            }
        }
    }
}
