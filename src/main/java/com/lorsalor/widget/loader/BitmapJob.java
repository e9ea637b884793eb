/*
 * Loads a bitmap for one media file and reports it to a callback that is held only weakly, so a
 * collected callback quietly ends the work. Thumbnail jobs decode the file's own thumbnail and
 * fall back to ImageLoadJob when nothing is decoded. Full jobs read the thumbnail or fallback and,
 * for rotated images, rotate it and scale it down to the requested box. Metadata is parsed first
 * when the file has no thumbnail, so the request carries the image's rotation.
 */
package com.lorsalor.widget.loader;

import android.graphics.Bitmap;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.thumbnail.BitmapLayout;
import com.lorsalor.util.DebugLog;
import com.lorsalor.util.Job;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.logging.Level;

public class BitmapJob extends Job {

    private final ThumbRequest options;
    private final MediaFile image;
    /**
     * A weak reference lets the callback be collected while the job still waits; run and
     * notifyFailure each read it again.
     */
    private final WeakReference<BitmapCallback> listenerRef;
    private final boolean thumbnail;

    public BitmapJob(ThumbRequest requested, MediaFile image, BitmapCallback listener, boolean thumbnail) {
        this.options=requested;
        this.image=image;
        this.listenerRef = new WeakReference<>(listener);
        this.thumbnail=thumbnail;
        // Thumbnail jobs get priority 25 and full jobs 20; Job decides how those values order the
        // work.
        setPriority(thumbnail ? 25 : 20);
    }

    public void dispatch() {
        BitmapCallback listener=listenerRef.get();
        if(listener != null) {
            ImageLoadJob out = ImageLoadJob.load(options, image, listener);
            // load returns null when it has already answered the callback from the cache or with a
            // null bitmap, so the placeholder job runs inline only on a cache miss.
            if(out != null) {
                out.run();
            }
        }
    }

    @Override
    public void run() {
        BitmapCallback listener=listenerRef.get();
        Bitmap result;
        try {
            if (listener != null) {
                // Metadata is parsed first so the rotation can go into the request.
                if (image.hasThumbnail() == false) {
                    image.parseMeta(options.context, false);
                    options.setRotationIfUnknown(image.getRotation());
                }
                if (thumbnail) {
                    result=null;
                    if(image.isNotStockThumb()) {
                        options.path = image.getHexId();
                        result=image.decodeThumbnail(options);
                    }
                    if (result == null) {
                        dispatch();
                        return; // fall back to the placeholder loader
                    } // else drop through and post
                } else {
                    // With a rotation of 0 the decode result is passed on unchanged, even when it is
                    // null. Otherwise null is reported as a failure.
                    if (options.getRotation() == 0.0f) {
                        result = image.getThumbnailOrFallback(options);
                    } else {
                        result = image.getThumbnailOrFallback(options);
                        if(result == null) {
                            notifyFailure(null);
                            return;
                        }
                        Rational size = BitmapLayout.bitmapSize(result, options.getRotation());
                        float scale = BitmapLayout.fitScale(options.width, options.height, size);
                        // requested scale should never be up...
                        if (scale > 1) scale = 1;
                        Bitmap scaled = BitmapLayout.rotateAndScale(result, options.getRotation(),
                                scale, options.options.inPreferQualityOverSpeed);
                        // The original is recycled only when rotateAndScale returned a different
                        // bitmap, so a pass-through result is not freed before delivery.
                        if(scaled != result) {
                            // dispose
                            MediaFile.recycleBitmap(result);
                            result=scaled;
                        }
                    }
                }
                state = 2;
                // The callback is read again because it may have been collected during the decode.
                listener = listenerRef.get();
                if (listener != null) {
                    listener.onBitmapLoaded(result, image, options);
                }
            }
        }catch(IOException e){
            notifyFailure(e);
        } catch (OutOfMemoryError err) {
            // On OutOfMemoryError a collection is requested, the error is logged and then reported
            // to the callback as a failure instead of being rethrown.
            System.gc();
            DebugLog.logThrowable(Level.WARNING, DebugLog.TAG, err);
            notifyFailure(err);
        }
    }

    private void notifyFailure(Throwable e) {
        BitmapCallback listener=listenerRef.get();
        if(listener!=null) {
            listener.onBitmapFailed(e, image, options);
        }
    }


    @Override
    public int hashCode() {
        // hashCode uses only the file while equals also compares callbacks, so jobs for one file
        // share a hash and are told apart by callback.
        return image.file.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        // Equal when both jobs are for the same image file and hold the same callback object; two
        // jobs for one file whose callbacks were both collected compare equal.
        if(o instanceof BitmapJob) {
            BitmapJob b=(BitmapJob) o;
            return b.image.file.equals(image.file) && b.listenerRef.get() == listenerRef.get();
        } else
            return false;
    }

    @Override
    public String toString() {
        return getClass().getName()+": "+image.toString()+" "+thumbnail;
    }
}
