/*
 * A thumbnail adapter that keeps bitmaps in an LRU cache keyed by item. When a view is rebound,
 * its old bitmap is cached under the item it showed, and the new item's bitmap comes from the
 * cache or from a sibling view. Checked state follows the parent grid's tag.
 */
package com.lorsalor.gallerycast;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lorsalor.j.image.MetaFile;
import com.lorsalor.thumbnail.ThumbnailView;
import com.lorsalor.widget.AdapterImageMediator;

public class ThumbnailAdapter <T extends MetaFile> extends com.lorsalor.widget.ThumbnailAdapter<T> {

    private final android.support.v4.util.LruCache<MetaFile, Bitmap> thumbnails;

    /**
     * LruCache's default sizeOf counts each entry as 1, so cacheSize is the maximum number of
     * cached bitmaps, not bytes.
     */
    public ThumbnailAdapter(Context context, AdapterImageMediator imageMediator, final int cacheSize) {
        super(context, imageMediator);
        thumbnails = new android.support.v4.util.LruCache<>(cacheSize);
    }

    @Override
    protected void bindThumbnail(ThumbnailView record, T item, ViewGroup parentView) {
        //recycle the current item
        final Bitmap currentThumbnail = record.releaseBitmap();
        if (currentThumbnail != null && !currentThumbnail.isRecycled()) {
            //Store the thumbnail on the current item
            thumbnails.put(record.getThumbnailSource(), currentThumbnail);
        }

        Bitmap newThumbnail = thumbnails.get(item);
        if (newThumbnail == null) {
        //Recycle a thumbnail that's been released but not yet assigned
            for (int i = 0; i < parentView.getChildCount(); ++i) {
                if (parentView.getChildAt(i) instanceof ThumbnailView) {
                    final ThumbnailView releaseView = (ThumbnailView) parentView.getChildAt(i);
                    // The first sibling ThumbnailView that does not accept this item gives up its
                    // bitmap. The loop stops there even when that bitmap is null.
                    if (!releaseView.accepts(item)) {
                        newThumbnail = releaseView.releaseBitmap();
                        break;
                    }
                }
            }
        }
        record.setThumbnailSource(item);
        // The bitmap is checked again because a cached or taken bitmap may have been recycled
        // since it was stored.
        if (newThumbnail != null && !newThumbnail.isRecycled()) {
            record.onBitmapLoaded(newThumbnail, item, null);
        }
        if (parentView instanceof GridView) {
            // The grid's tag holds the checked item. The comparison is by reference, so only that
            // exact object is shown as checked.
            record.setChecked(parentView.getTag() == item);
        }
    }

    public void clearCache() {
        // Drops every cached bitmap, for example when the item set changes.
        thumbnails.evictAll();
    }
}
