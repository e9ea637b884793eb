/*
 * Prints images from an AsyncTask: doInBackground turns its parameters into a BaseImage array and
 * printImages handles them in order. For each image the bytes come from the ImageMediator cache or
 * from the file. The decode is downsampled by a power of two chosen from the image's dimensions,
 * and the bitmap goes to PrintHelper scaled to fit the page. A read failure or running out of
 * memory while decoding is returned rather than thrown, and it ends the run.
 */
package com.lorsalor.j.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.print.PrintHelper;

import com.lorsalor.image.Rational;
import com.lorsalor.widget.ImageMediator;

import java.io.IOException;
import java.util.Arrays;

/**
 * Decodes each image in the background and hands the bitmap to PrintHelper.
 */
public class ImagePrintTask extends AsyncTask {
    private final Activity activity;
    private final ImageMediator cache;

    public ImagePrintTask(final Activity activity, final ImageMediator cache){
        this.activity = activity;
        this.cache = cache;

    }
    /**
     * Returns the first failure and stops, or null when every image went through. Cached bytes are
     * used before the file is read.
     */
    protected Exception printImages(final BaseImage... images) {
        for(final BaseImage image : images) {
            byte[] pictureBytes = cache.getPictureBytesFor(image);
            if(pictureBytes == null){
                try {
                    pictureBytes = image.readRawBytes();
                } catch (final IOException ex) {
                    return ex;
                }
            }
            // Bytes that are still null after readRawBytes skip the image without counting as a
            // failure.
            if(pictureBytes != null) {
                final Rational size = image.getDimensions();
                final BitmapFactory.Options options = new BitmapFactory.Options();
                int sample = 1;
                // Halves the longest side until it is 3500 or less, doubling the power-of-two
                // sample each time, e.g. 8000 gives 4000, then 2000, for sample 4. getDimensions
                // must not be null here.
                int dim = Math.max(size.numerator, size.denominator);
                while(dim > 3500){
                    sample = sample << 1;
                    dim = dim >> 1;
                }
                if(sample>1) {
                    // When no halving was needed, inSampleSize keeps its default and the image
                    // decodes at full size.
                    options.inSampleSize = sample;
                }
                try {
                    Bitmap thumbnail = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length, options);
                    final PrintHelper printHelper = new PrintHelper(activity);
                    printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                    printHelper.printBitmap(image.getName(), thumbnail);
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError is returned wrapped in an IOException, so one oversized
                    // image stops the remaining ones.
                    return new IOException(e);
                }
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Arrays.copyOf with BaseImage[].class converts the Object[] that AsyncTask passes; a
        // parameter that is not a BaseImage throws ArrayStoreException.
        return printImages(Arrays.copyOf(params, params.length, BaseImage[].class));
    }
}
