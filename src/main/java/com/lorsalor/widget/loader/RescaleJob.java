/*
 * Rescales the bitmap already held by a BitmapHolder so it fits the host's current target size,
 * using the holder both as source and as loader. run only calls refresh, so a queued run and a
 * direct refresh do the same work.
 */
package com.lorsalor.widget.loader;

import android.graphics.Bitmap;

import com.lorsalor.image.Rational;
import com.lorsalor.thumbnail.BitmapLayout;
import com.lorsalor.widget.BitmapHolder;
import com.lorsalor.widget.ImageJob;
import com.lorsalor.widget.Refreshable;

public class RescaleJob extends ImageJob implements Refreshable {

    public RescaleJob(BitmapHolder source, JobHost listener) {
        super(source.getSource(), listener, source);
    }

    @Override
    public void run() {
        refresh();
    }

    @Override
    public void refresh() {
        Rational frameSize=listener.getTargetSize();
        BitmapHolder holder=((BitmapHolder)loader);
        Bitmap source = holder.getBitmap();
        if(source != null && frameSize != null) {
            // The work runs under the bitmap's lock and only while the bitmap is not recycled; a
            // missing bitmap or frame size means nothing is done.
            synchronized(source) {
                if(!source.isRecycled()) {
                    Rational sourceSize = new Rational(source.getWidth(), source.getHeight());
                    float scale = BitmapLayout.fitScale(frameSize.numerator, frameSize.denominator, sourceSize);
                    // Skipped when holder.getScale() already equals the new fit scale.
                    if (holder.getScale() != scale) {
                        try {
                            // Rotation 0 is passed here because update is given the holder's
                            // existing rotation.
                            Bitmap resultBitmap = BitmapLayout.rotateAndScale(source, 0, scale, true);
                            holder.update(resultBitmap, frameSize, holder.getRotation(), scale);
                            deliverResult();
                        } catch (OutOfMemoryError err) {
                            System.gc();
                            onError(err);
                        }
                    }
                }
            }
        }
    }
}
