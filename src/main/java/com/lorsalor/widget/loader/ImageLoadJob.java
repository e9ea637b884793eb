/*
 * Produces placeholder bitmaps for items from a resource id, a Thumbnailer or a Drawable class
 * taken from the item's meta key, and caches them in a static cache by source and requested size.
 * load answers at once from the cache, or with null when the item has no meta key; otherwise it
 * returns a job to run. run draws the drawable into a fitted ARGB_8888 bitmap, stores it unless
 * another thread stored one first, and notifies every registered callback. Callers can join a job
 * that has not finished through addListener.
 */
package com.lorsalor.widget.loader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.j.image.Thumbnailer;
import com.lorsalor.thumbnail.BitmapLayout;
import com.lorsalor.util.Job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ImageLoadJob extends Job {

    /**
     * The cache and the key list are static and nothing here removes entries, so cached bitmaps
     * live as long as the process; isCached reports whether a bitmap is one of these shared
     * entries.
     */
    private final static SparseArray<Bitmap> bitmapCache=new SparseArray<>();
    /**
     * Each distinct source gets its index in this list as the top part of its cache key; lookups
     * use equals and entries are never removed.
     */
    private static final ArrayList<Object> keyList = new ArrayList<>(10);

    private final ThumbRequest options;
    private final MetaFile item;
    private final Set<BitmapCallback> listeners;
    private final Object source;

    private static synchronized int keyFor(Object source, ThumbRequest request) {
        int thumbKey = keyList.indexOf(source);
        if(thumbKey == -1) {
            thumbKey=keyList.size();
            keyList.add(source);
        }
        // The key puts the source index at bit 24 and up, the width from bit 12 and the height in
        // the low bits; source index 1 with a 96x64 request gives 16777216 + 393216 + 64 =
        // 17170496.
        return (thumbKey << 24 | request.width << 12 | request.height);
    }

    public static ImageLoadJob load(ThumbRequest requested, MetaFile item, BitmapCallback listener) {
        // The set holds callbacks weakly, so a collected callback drops out and is not notified.
        Set<BitmapCallback> listeners=Collections.newSetFromMap(new WeakHashMap<BitmapCallback, Boolean>(1));
        listeners.add(listener);
        Bitmap bitmap;
        Object source=item.getMetaKey();
        ImageLoadJob out=null;
        if(source == null) {
            // no placeholder source, report no bitmap
            for(BitmapCallback l : listeners) {
                l.onBitmapLoaded(null, item, requested);
            }
        } else {
            int cacheKey = keyFor(source, requested);
            bitmap = bitmapCache.get(cacheKey);
            if (bitmap == null) {
                out = new ImageLoadJob(requested, item,
                    listeners, source);
            } else {
                for (BitmapCallback l : listeners) {
                    l.onBitmapLoaded(bitmap, item, requested);
                }
            }
        }
        return out;
    }

    private int cacheKey() {
        return keyFor(source, options);
    }

    public static boolean isCached(Bitmap bitmap) {
        return (bitmapCache.indexOfValue(bitmap) >= 0);
    }

    private ImageLoadJob(ThumbRequest requested, MetaFile item,
                         Set<BitmapCallback> listeners, Object source) {
        this.options = requested;
        this.item = item;
        this.listeners = listeners;
        this.source=source;
        setPriority(25);

    }

    public void run() {
        // See if another thread had cached it.
        Bitmap bitmap;
        Drawable drawable=null;
        int cacheKey = cacheKey();
        bitmap = bitmapCache.get(cacheKey);
        if(bitmap == null) {
            Resources resources = options.context.getResources();
            if (source instanceof Integer) {
                drawable = resources.getDrawable((Integer)source);
            } else if(source instanceof Thumbnailer) {
                try {
                    Bitmap thumbnail = ((Thumbnailer)source).decode(options, item.file);
                    drawable = new BitmapDrawable(resources, thumbnail);
                } catch (IOException e) {
                    // ignore
                }
            } else {
                // Any other source is treated as a Drawable class with a no-argument constructor.
                // A failure here, or an IOException from the Thumbnailer, leaves drawable null,
                // nothing is cached and the callbacks receive a null bitmap.
                try {
                    drawable = (Drawable)((Class)source).newInstance();
                } catch (Exception e) {
                    // ignore
                }
            }
            if(drawable != null) {
                Rational intrinsic = new Rational(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
                float scale = BitmapLayout.fitScale(options.width,
                    options.height, intrinsic);
                // The drawable's intrinsic size is multiplied by the fit scale and rounded; a
                // 48x32 drawable at scale 2 becomes a 96x64 bitmap.
                Bitmap newBitmap = Bitmap.createBitmap(Math.round(scale * intrinsic.numerator),
                    Math.round(scale * intrinsic.denominator),
                    Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newBitmap);
                drawable.setBounds(0,0,newBitmap.getWidth(), newBitmap.getHeight());
                drawable.draw(canvas);

                // Check for concurrent cache write
                synchronized (bitmapCache) {
                    bitmap = bitmapCache.get(cacheKey);
                    if (bitmap == null) {
                        bitmapCache.put(cacheKey, newBitmap);
                        bitmap = newBitmap;
                    } else {
                        // written by other thread
                        newBitmap.recycle();
                    }
                }
            }
        }
        // synchronized with addListener so no listener is missed
        synchronized(this) {
            // Once state is 2, addListener refuses new callbacks and returns false, so every
            // callback is either in this loop or told that the job is finished.
            state = 2;
            for(BitmapCallback l : listeners) {
                l.onBitmapLoaded(bitmap, item, options);
            }
        }
    }

    /**
     * @return true if l was added, or false if it was already complete.
     */
    public synchronized boolean addListener(BitmapCallback l) {
        if(state == 2)
            return false;
        else {
            listeners.add(l);
            return true;
        }
    }

    /**
     * hashCode and equals use the cache key and the item, so two jobs for the same item, source
     * and size compare equal.
     */
    public int hashCode() {
        // key part is the meta key and the request dimention
        return cacheKey() ^ item.hashCode();
    }

    public boolean equals(Object o) {

        if(o instanceof ImageLoadJob) {
            ImageLoadJob b = (ImageLoadJob)o;
            return (b.cacheKey() == cacheKey() && item.equals(b.item));
        } else
            return false;
    }

    public String toString() {
        return getClass().getName()+": "+item.toString();
    }
}
