/*
 * Holds one decoded bitmap for a MediaFile, with the key, rotation and scale it was made with,
 * plus the MetaParser task and ImageJob callback attached to the slot. A shared 1x1 placeholder
 * stands for "no bitmap". getBitmap turns it back into null, update or updateSampled install a
 * real bitmap, and recycle frees that bitmap, restores the placeholder and drops the task.
 */
package com.lorsalor.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaParser;

public class BitmapHolder implements ImageSlot {
    private final MediaFile source;
    /**
     * Shared by every instance and compared by identity, so it must never itself be recycled or
     * handed out.
     */
    protected final static Bitmap placeholder = Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
    private Bitmap bitmap = placeholder;
    private MetaParser task;
    private Rational key;
    private float rotation, scale;
    private ImageJob callback;

    public BitmapHolder(MediaFile source) {
        this.source = source;
    }

    public float getRotation() {
        return rotation;
    }

    public Bitmap getBitmap() {
        final Bitmap bitmap = this.bitmap;
        // Copies the field to a local first, so the placeholder check and the return see the same
        // bitmap even if update runs concurrently.
        return bitmap == placeholder ? null : bitmap;
    }

    public float getScale() {
        return scale;
    }

    public Rational getKey() {
        return key;
    }

    public void update(Bitmap bitmap, Rational key, float rotation, float scale) {
        this.bitmap = bitmap;
        this.key = key;
        this.rotation = rotation;
        this.scale = scale;
    }

    public void updateSampled(Bitmap bitmap, Rational key, float rotation, BitmapFactory.Options opts) {
        // The scale argument receives 1 / inSampleSize, e.g. 4 gives 0.25. A value of 1 or less
        // gives 1.
        update(bitmap, key, rotation, opts.inSampleSize > 1 ? 1f / opts.inSampleSize : 1);
    }

    public MetaParser getTask() {
        return task;
    }

    public void setTask(MetaParser task) {
        this.task = task;
    }

    /**
     * Recycles the internal bitmap. This object is no longer usable without calling
     * update.
     */
    public void recycle() {
        // Locks on the current bitmap object, which is the placeholder for every holder that has
        // none loaded.
        synchronized (bitmap) {
            if (bitmap != placeholder) {
                bitmap.recycle();
                bitmap = placeholder;
            }
        }
        // The task is cleared even when no bitmap was loaded.
        task = null;
    }

    @Override
    public MediaFile getSource() {
        return source;
    }

    public ImageJob getCallback() {
        return callback;
    }

    @Override
    public void setCallback(ImageJob callback) {
        this.callback = callback;
    }
}
