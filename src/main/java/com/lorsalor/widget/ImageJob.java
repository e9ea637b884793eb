/*
 * Base for jobs that produce a bitmap for one MediaFile into an ImageSlot and report to a JobHost.
 * The constructor picks decode options from the photoHighQuality preference and registers the job
 * as the slot's callback. cancel also asks BitmapFactory to abort a decode in progress, and reset
 * clears that request so the job can run again. Results reach onJobComplete only when the job is
 * not cancelled. Failures reach onJobFailed and are counted, so canRetry allows two retries after
 * the first failure.
 */
package com.lorsalor.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.lorsalor.j.image.MediaFile;
import com.lorsalor.util.Job;
import com.lorsalor.widget.loader.JobHost;

/**
 * Superclass for all Job associated with a {@link MediaFile} to be delivered for diplay.
 */
public abstract class ImageJob extends Job
{
    protected final BitmapFactory.Options decodeOptions=new BitmapFactory.Options();
    /** 1x1 placeholder bitmap */
    protected static final Bitmap placeholderBitmap=Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
    public final MediaFile mediaFile;
    protected final JobHost listener;
    protected final ImageSlot loader;
    protected int failureCount;

    protected final static byte[] encodedKey= {5, -62, 58, -34, 58, -4, 60, -49, 34, -49, 39, -32, 58, -56, 117, -20, 52, -61,
            57, -49, 49};

    public ImageJob(MediaFile mediaFile,JobHost listener,ImageSlot loader)
    {
        this.mediaFile=mediaFile;
        this.listener = listener;
        // When the preference is on, the default config is kept and quality is favoured over
        // speed. Otherwise RGB_565 uses two bytes per pixel instead of four, at the cost of alpha.
        final boolean useQuality=PreferenceManager.getDefaultSharedPreferences(listener.getContext()).getBoolean("photoHighQuality",false);
        if(useQuality)
        {
            decodeOptions.inPreferQualityOverSpeed=true;
        }
        else
        {
            decodeOptions.inPreferredConfig= Bitmap.Config.RGB_565;
        }
        this.loader=loader;
        // The slot now points back at this job, which is how the mediator later finds and cancels
        // it.
        this.loader.setCallback(this);
    }

    @Override
    public void reset()
    {
        super.reset();
        // requestCancelDecode leaves mCancel set, so without clearing it a retried job would have
        // its decode aborted at once.
        decodeOptions.mCancel=false;
    }

    @Override
    public void cancel()
    {
        super.cancel();
        decodeOptions.requestCancelDecode();
    }

    protected void deliverResult()
    {
        if(!isCancelled())
        {
            listener.onJobComplete(this,loader);
        }
    }

    protected void onError(Throwable t)
    {
        // Counted before the host is told, so the host's canRetry check already sees this failure.
        // Example: the third failure makes the count 3 and canRetry false.
        failureCount++;
        listener.onJobFailed(this,t);
    }

    public boolean canRetry()
    {
        return failureCount<3;
    }

    /**
     * Jobs are equal when they are of the same class and work on the same file for the same listener.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean eq=false;
        if(o!=null && o.getClass()==getClass())
        {
            ImageJob ij=(ImageJob)o;
            // Two jobs of the same class for the same file and host are treated as duplicates by
            // the queues that look jobs up by equality.
            if(mediaFile.equals(ij.mediaFile) && listener.equals(ij.listener))
            {
                eq=true;
            }
        }
        return eq;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the file, which stays consistent with equals because equal jobs always share
        // the file.
        return mediaFile.hashCode();
    }

    @Override
    public String toString()
    {
        return getClass().getName() + ": " + mediaFile.toString()+" " + getPriority();
    }

    public ImageSlot getLoader()
    {
        return loader;
    }
}
