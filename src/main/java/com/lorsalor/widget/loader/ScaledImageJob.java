/*
 * Loads a full image in two stages. run loads metadata when the image has no thumbnail, reads the
 * raw bytes and hands them to the mediator through onBytesDecoded. refresh later decodes those
 * bytes against the host's target size and scales the result down to fit. The bytes stay in the
 * data field between the two stages, and setData can supply them directly instead.
 */
package com.lorsalor.widget.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.thumbnail.BitmapLayout;
import com.lorsalor.util.AndroidLogger;
import com.lorsalor.util.DebugLog;
import com.lorsalor.widget.BitmapHolder;
import com.lorsalor.widget.ImageJob;
import com.lorsalor.widget.ImageMediator;
import com.lorsalor.widget.Refreshable;

import java.io.IOException;
import java.util.logging.Level;

public class ScaledImageJob extends ImageJob implements Refreshable {

    /**
     * Raw file bytes set by run or setData and set to null after a decode, so the buffer can be
     * collected.
     */
    private byte[] data;

    public ScaledImageJob(BaseImage image, ImageMediator listener, BitmapHolder loader) {
        super(image, listener, loader);
    }

    /**
     * Marks the job running and sets the raw bytes to decode.
     */
    public void setData(byte[] data) {
        setState(1);
        this.data=data;
    }

    public void run() {
        setState(1);
        BaseImage image = (BaseImage)mediaFile;
        if(image.hasThumbnail() == false) {
            image.loadMetaData(listener.getContext(), false);
        }
        try {
            long start=System.currentTimeMillis();
            data=image.readRawBytes();
            Log.d(AndroidLogger.loggerName, "ScaledImageJob "+mediaFile.getName()+" run(): "+(System.currentTimeMillis()-start));
            ((ImageMediator)listener).onBytesDecoded(this, data);
        } catch (IOException e) {
            onError(e);
        }
    }

    /**
     * Decodes the bitmap based on the target size from the listener.
     */
    public void refresh() {
        Rational frameSize=listener.getTargetSize();
        // A cancelled job or a missing frame size decodes nothing and leaves the bytes in place.
        if(!isCancelled() && frameSize != null) {
            float rotation=mediaFile.getRotation();
            Bitmap source;
            Context context=listener.getContext();
            try {
                ThumbRequest requested=new ThumbRequest(context,
                    frameSize.numerator, frameSize.denominator,rotation,
                    decodeOptions, null);
                source = ((BaseImage) mediaFile).decodeBytes(requested, data);
                data=null;
                // A null decode sets failureCount to 3 and reports an error with no throwable.
                if(source == null) {
                    failureCount = 3;
                    onError(null);
                } else if(isCompleted()) {
                    scaleAndPost(source, rotation, frameSize);
                    if(isCompleted()) {
                        deliverResult();
                    } else {
                        source.recycle();
                    }
                } else {
                    data = null;
                    source.recycle();
                }
                if(isCompleted()) {
                    setState(2);
                }
            }catch (OutOfMemoryError e) {
                System.gc();
                DebugLog.logThrowable(Level.WARNING, DebugLog.TAG, e);
                onError(e);
            }
        }
    }

    // scales the decoded bitmap down to fit the frame and hands it to the holder
    private void scaleAndPost(Bitmap source, float rotation, Rational frameSize) {
        Rational bitmapSize = BitmapLayout.bitmapSize(source, rotation);
        float scale = BitmapLayout.fitScale(frameSize.numerator,
            frameSize.denominator, bitmapSize);
        Bitmap resultBitmap;
        // Only a downscale builds a new bitmap; if fitScale returns 0.5 and inSampleSize is 2, the
        // holder is given scale 0.25. Otherwise the sampled bitmap goes to the holder unchanged,
        // with rotation 0.
        if(scale < 1) {
            resultBitmap = BitmapLayout.rotateAndScale(source, rotation, scale, decodeOptions.inPreferQualityOverSpeed);
            if(resultBitmap != source) {
                MediaFile.recycleBitmap(source);
            }
            ((BitmapHolder)loader).update(resultBitmap, frameSize, rotation, scale/decodeOptions.inSampleSize);
        } else {
            ((BitmapHolder)loader).updateSampled(source, frameSize, 0, decodeOptions);
        }
    }


}
