/*
 * Renders the part of a photo currently visible in a PhotoPreviewWidget to a JPEG file. Each run
 * gets a region decoder from the widget once and works out a centred request rectangle with the
 * aspect of the widget's maximum resolution. It then decodes the part of that rectangle inside the
 * image, rotates and scales it, optionally blends an overlay, and writes the result to a temporary
 * work file. The work file is renamed onto the shared scaled file under the job's monitor, and a
 * thread waiting in awaitScaledFile is notified. The constructor removes any earlier scaled file,
 * so a later wait only sees output from this job.
 */
package com.lorsalor.gallerycast.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.lorsalor.gallerycast.PhotoPreviewWidget;
import com.lorsalor.gallerycast.ScaledPhotoSource;
import com.lorsalor.image.Rational;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.widget.BitmapHolder;
import com.lorsalor.widget.ImageJob;
import com.lorsalor.widget.ImageMediator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RemoteImageJob extends ImageJob {
    private final int quality;
    /**
     * Created by the first run and reused by later runs; if creating it fails, the error is
     * reported and that run ends.
     */
    private BitmapRegionDecoder decoder;
    private final Matrix matrix = new Matrix();
    /**
     * Reset at the start of every run; run publishes its output only while both this flag and the
     * superclass cancel state are clear.
     */
    private volatile boolean cancelled;
    private Bitmap overlay;
    private final File scaledFile;

    private static final Paint overlayPaint = new Paint();

    static {
        // An alpha of 127 out of 255 draws the overlay at about half opacity.
        overlayPaint.setAlpha(127);
    }

    public RemoteImageJob(BaseImage mediaFile,
                          PhotoPreviewWidget listener,
                          int quality) {
        super(mediaFile, listener, new BitmapHolder(mediaFile));
        this.quality = quality;
        scaledFile = ScaledPhotoSource.getScaledFile(this.listener.getContext());
        deleteScaledFile();
    }

    @Override
    public void run() {
        final PhotoPreviewWidget photoPreviewWidget = (PhotoPreviewWidget) listener;
        if (decoder == null) {
            try {
                decoder = photoPreviewWidget.createDecoder((BaseImage) mediaFile);
            } catch (IOException e) {
                onError(e);
                return;
            }
        }
        final BaseImage baseImage = (BaseImage) mediaFile;
        final Rect visibleRect = new Rect();
        // decodeOptions is a field kept across runs, so a cancel request left over from an earlier
        // run is cleared before decoding.
        decodeOptions.mCancel = false;
        cancelled = false;
        Rect imageRect;
        ImageMediator.Viewport viewport = photoPreviewWidget.getViewport();
        // Without a viewport the whole image counts as visible, using its dimensions as width by
        // height; with no known dimensions the run ends with no output and no error.
        if (viewport == null) {
            Rational rational = baseImage.getDimensions();
            if (rational == null) {
                return;
            }
            imageRect = new Rect(0, 0, rational.numerator, rational.denominator);
            visibleRect.set(imageRect);
        } else {
            // Reads the visible rectangle while holding the viewport's lock, so it cannot
            // interleave with code that updates it under the same lock.
            synchronized (viewport) {
                viewport.getVisibleRect(visibleRect);
            }
            imageRect = viewport.getImageRect();
        }
        boolean landscape = visibleRect.width() > visibleRect.height();
        final Rational sizeRational = photoPreviewWidget.getMaxResolution();
        // Maps the shorter side of the visible rectangle onto the maximum resolution's
        // denominator; e.g. a 4000x3000 view with a 1920/1080 maximum gives 1080/3000 = 0.36.
        float scaler = (float) sizeRational.denominator / (float) (landscape ? visibleRect.height() : visibleRect.width());
        decodeOptions.inSampleSize = ImageMediator.sampleSizeForScale(scaler);
        int width;
        // half extents of the requested region, keeping the output aspect ratio
        int height;
        // Continuing the example, the half height is 1500 and the half width is 1500*1920/1080 =
        // 2666, so the request spans 5332x3000 around the visible centre; a portrait view swaps
        // the two sides.
        if (landscape) {
            height = visibleRect.height() / 2;
            width = height * sizeRational.numerator / sizeRational.denominator;
        } else {
            width = visibleRect.width() / 2;
            height = width * sizeRational.numerator / sizeRational.denominator;
        }
        Rect requestRect = new Rect(
                visibleRect.centerX() - width,
                visibleRect.centerY() - height,
                visibleRect.centerX() + width,
                visibleRect.centerY() + height);
        Rect overlapping = new Rect(requestRect);
        final File workFile = ScaledPhotoSource.getTempFile(listener.getContext());
        // Only the part of the request that lies inside the image is decoded; with no overlap
        // nothing is written and the method goes straight to the publish check.
        if (overlapping.intersect(imageRect)) {
            try {
                Bitmap bitmap = decoder.decodeRegion(overlapping, decodeOptions);
                if (bitmap != null) {
                    matrix.setRotate(baseImage.getRotation());
                    // Multiplying by inSampleSize undoes the decoder's subsampling, so the net
                    // scale from image pixels to output pixels is scaler.
                    matrix.postScale(decodeOptions.inSampleSize * scaler, decodeOptions.inSampleSize * scaler);
                    matrix.postTranslate(overlapping.left - requestRect.left, overlapping.top - requestRect.top);
                    Bitmap result = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            matrix, true);
                    // Read once into a local, so a concurrent setOverlay cannot swap the bitmap
                    // between the checks and the draw below.
                    Bitmap overlay = this.overlay;
                    // createBitmap can hand back its source unchanged, so the decoded bitmap is
                    // recycled only when a new one was made.
                    if (result != bitmap) {
                        bitmap.recycle();
                        bitmap = result;
                    }
                    if (overlay != null) {
                        synchronized (overlay) {
                            if (!overlay.isRecycled()) {
                                // A Canvas can only draw into a mutable bitmap, so an immutable
                                // result is replaced by a mutable copy.
                                if (!bitmap.isMutable()) {
                                    System.out.println("RemotePhotoViewerJob.run() Immutable");
                                    Bitmap mutable = bitmap.copy(bitmap.getConfig(), true);
                                    bitmap.recycle();
                                    bitmap = mutable;
                                }
                                Canvas canvas = new Canvas(bitmap);
                                // Centres the overlay horizontally and aligns it to the bottom
                                // edge, clamping both offsets to zero when the overlay is larger
                                // than the image.
                                canvas.drawBitmap(overlay,
                                        Math.max(0, (bitmap.getWidth() - overlay.getWidth()) / 2),
                                        Math.max(0, bitmap.getHeight() - overlay.getHeight()),
                                        overlayPaint);
                            }
                        }
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(workFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    } catch (IOException e) {
                        onError(e);
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {

                            }
                        }
                    }
                } else {
                    // A null bitmap after a cancel request falls through to the publish check; any
                    // other null is reported as a failed decode.
                    if (!decodeOptions.mCancel) {
                        onError(null);
                        return;
                    }
                }
            } catch (OutOfMemoryError e) {
                // Requests garbage collection before reporting, so memory from the failed decode
                // can be reclaimed.
                System.gc();
                onError(e);
                return;
            }
        }
        if (workFile.exists()) {
            // Uses the same monitor that awaitScaledFile waits on, so a waiter sees the cancel
            // check, the replace and the notify as one step.
            synchronized (this) {
                if (!cancelled && !isCancelled()) {
                    // Removes the previous output first, so the rename never finds an existing
                    // file at the target.
                    deleteScaledFile();
                    if (workFile.renameTo(scaledFile)) {
                        notify();
                    } else {
                        Log.w("GalleryCast", "RemoteImageLoader.writeImage() failed to rename work file " + workFile.getName() + " -> " + scaledFile.getName());
                    }
                }
            }
        }
    }

    /**
     * A failed delete is only logged, and the old file stays in place.
     */
    public void deleteScaledFile() {
        if (scaledFile.exists()) {
            if (!scaledFile.delete()) {
                Log.w("GalleryCast", "RemoteImageLoader.writeImage() failed to delete scaled file " + scaledFile.getName());
            }
        }
    }

    /**
     * Waits once, for at most 7000 ms, for run to publish; returns null if the file still does not
     * exist after a timeout, an interrupt or an early wake-up.
     */
    public synchronized File awaitScaledFile() {
        if (!scaledFile.exists()) {
            try {
                wait(7000);
            } catch (InterruptedException e) {
                //Do nothing
            }
        }
        return scaledFile.exists() ? scaledFile : null;
    }

    /**
     * Picked up by the next run, which reads the field once after decoding.
     */
    public void setOverlay(Bitmap overlay) {
        this.overlay = overlay;
    }

}
