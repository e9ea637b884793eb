/*
 * Lets image jobs report a failure or a completed slot to their host, and supplies the target
 * frame size and the context they decode with.
 */
package com.lorsalor.widget.loader;

import android.content.Context;

import com.lorsalor.image.Rational;
import com.lorsalor.widget.ImageJob;
import com.lorsalor.widget.ImageSlot;

public interface JobHost {

    public void onJobFailed(ImageJob failed, Throwable e);

    public void onJobComplete(ImageJob job, ImageSlot result);

    public Rational getTargetSize();

    public Context getContext();
}
