/*
 * Fetches an item's thumbnail or fallback, sized to the host's frame with the item's rotation,
 * then stores it in the holder at rotation 0 and scale 1 and delivers it. A null result sets
 * failureCount to 3 and reports an error. IOException and OutOfMemoryError each add one to
 * failureCount and go to the host's onJobFailed.
 */
package com.lorsalor.widget.loader;

import android.graphics.Bitmap;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.util.DebugLog;
import com.lorsalor.widget.BitmapHolder;
import com.lorsalor.widget.ImageJob;

import java.io.IOException;
import java.util.logging.Level;

public class ThumbnailJob extends ImageJob {
    public ThumbnailJob(MediaFile entry, JobHost listener, BitmapHolder loader) {
        super(entry, listener, loader);
    }

    @Override
    public void run() {
        setState(1);
        try {
            Bitmap result = null;
            Rational frameSize=listener.getTargetSize();
            // Without a frame size nothing is decoded, as in the sibling jobs.
            if(frameSize == null)
                return;
            ThumbRequest options = new ThumbRequest(listener.getContext(),
                frameSize.numerator, frameSize.denominator, mediaFile.getRotation(),
                decodeOptions, mediaFile.getHexId());
            result = mediaFile.getThumbnailOrFallback(options);
            if (result == null) {
                failureCount = 3;
                onError(null);
            } else {
                ((BitmapHolder) loader).update(result, frameSize, 0, 1);
                deliverResult();
            }
        } catch (IOException e) {
            failureCount++;
            listener.onJobFailed(this, e);
        } catch (OutOfMemoryError err) {
            System.gc();
            DebugLog.logThrowable(Level.WARNING, DebugLog.TAG, err);
            failureCount++;
            listener.onJobFailed(this, err);
        }
        // The state becomes 2 only if isCompleted holds after delivery or failure; the early
        // return for a missing frame size skips this step.
        if(isCompleted())
            setState(2);

    }
}
