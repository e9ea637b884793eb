/*
 * Extends an image mediator so that, while a cast source is active, the image on screen is also
 * prepared for the remote display. Decoding the current image delivers JPEG bytes to
 * onBytesDecoded, which stores them and queues the RemoteImageJob for that file on the IO queue.
 * That job produces the scaled file returned by awaitScaledFile. startFullImageLoad and
 * refreshTask create the job, releaseFullImage cancels it, and setBitmap passes its overlay along.
 */
package com.lorsalor.gallerycast;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.lorsalor.gallerycast.remote.RemoteImageJob;
import com.lorsalor.image.Rational;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.source.current.CurrentSource;
import com.lorsalor.util.Job;
import com.lorsalor.util.JobQueue;
import com.lorsalor.widget.AdapterImageMediator;
import com.lorsalor.widget.BitmapHolder;
import com.lorsalor.widget.ImageAdapter;
import com.lorsalor.widget.ImageJob;
import com.lorsalor.widget.ImageMediator;
import com.lorsalor.widget.loader.ScaledImageJob;

import java.io.File;

public class PhotoPreviewWidget extends AdapterImageMediator {

    private Bitmap bitmap;
    private RemoteImageJob task;
    private Rational maxSize = new Rational(1920, 1080);
    private final int quality;

    public PhotoPreviewWidget(Context context) {
        super(context);
        // The quality given to RemoteImageJob is 90 when the "photoHighQuality" preference is
        // true, and 80 otherwise.
        quality = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("photoHighQuality", false) ? 90 : 80;
    }

    public File awaitScaledFile(MediaFile file) {
        // Compares the file by identity, so it returns null when there is no task or when the task
        // holds a different MediaFile instance.
        return task != null && task.mediaFile == file ? task.awaitScaledFile() : null;
    }

    public ImageMediator.Viewport getViewport() {
        return region;
    }

    private JobQueue<Job> getLoaderQueue() {
        return ioJobQueue;
    }

    @Override
    protected ImageJob resolveJob(int action, BitmapHolder bm) {
        if (CurrentSource.getCurrentSource()!= null
                && action == 1) {
            MediaFile file = bm.getSource();
            if (file instanceof BaseImage) {
                // Skip holders that are already loading a scaled image
                if (getPictureBytesFor(file) == null
                        && !(bm.getCallback() instanceof ScaledImageJob)) {
                    return createJob(file, bm);
                }
            }
        }
        return super.resolveJob(action, bm);
    }

    @Override
    protected boolean updateLoaders() {
        boolean showedEnlarged = super.updateLoaders();
        // If the parent queued nothing enlarged while casting, the current image gets its own job
        // with no holder at priority 20, and the method reports true.
        if (!showedEnlarged && CurrentSource.getCurrentSource()!= null) {
            MetaFile metaFile = getCurrentFile();
            if (metaFile instanceof BaseImage) {
                ImageJob loader = createJob((BaseImage) metaFile, null);
                loader.setPriority(20);
                jobQueue.addJob(loader, loader);
                showedEnlarged = true;
            }
        }
        return showedEnlarged;
    }

    @Override
    public void onBytesDecoded(ScaledImageJob loader, byte[] jpegBytes) {
        if (canLoad()) {
            super.onBytesDecoded(loader, jpegBytes);
        }
        synchronized (loaders) {
            // Bytes from a file that is no longer current are not stored and do not trigger the
            // task.
            if (loader.mediaFile == getCurrentFile()) {
                pictureBytes = jpegBytes;
                if (task != null) {
                    getLoaderQueue().addJob(task, task);
                }
            }
        }
    }

    @Override
    protected void startFullImageLoad(BaseImage metaFile) {
        super.startFullImageLoad(metaFile);
        if (CurrentSource.getCurrentSource() != null) {
            createTask(metaFile);
        }
    }

    private RemoteImageJob createTask(BaseImage metaFile) {
        task = new RemoteImageJob(metaFile, this, quality);
        task.setPriority(10);
        task.setOverlay(bitmap);
        return task;
    }

    @Override
    public void releaseFullImage() {
        super.releaseFullImage();
        // Cancels the job and its queue entry, then drops it so awaitScaledFile returns null.
        if (task != null) {
            task.cancel();
            getLoaderQueue().cancelJob(task);
            task = null;
        }
    }

    public void refreshTask() {
        MetaFile current = getCurrentFile();
        if (current instanceof BaseImage) {
            BaseImage metaFile = (BaseImage) current;
            // If there is no task, one is created. A task for another file is cancelled and
            // replaced. A task for the same file has its scaled file deleted and is reset so it
            // runs again.
            RemoteImageJob task = this.task;
            if (task == null) {
                task = createTask(metaFile);
            } else if (!task.mediaFile.equals(metaFile)) {
                task.cancel();
                task = createTask(metaFile);
            } else {
                task.deleteScaledFile();
                task.reset();
            }
            synchronized (loaders) {
                // If the bytes are not ready yet, the job is queued later by onBytesDecoded.
                if (getPictureBytesFor(metaFile) != null) {
                    getLoaderQueue().addJob(task, task);
                }
            }
        }
    }

    public void setBitmap(Bitmap bitmap) {
        // The old bitmap is recycled while holding its own monitor. The new one, which may be
        // null, replaces it and is handed to any live task.
        if (this.bitmap != null) {
            synchronized (this.bitmap) {
                this.bitmap.recycle();
            }
        }
        this.bitmap = bitmap;
        if (task != null) {
            task.setOverlay(bitmap);
        }
    }

    public Rational getMaxResolution() {
        return maxSize;
    }

    public void setMaxResolution(Rational maxSize) {
        this.maxSize = maxSize;
    }

    public ImageAdapter<MetaFile> getAdapter() {
        return (ImageAdapter<MetaFile>) mediaSource;
    }
}
