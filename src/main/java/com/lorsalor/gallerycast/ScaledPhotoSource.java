package com.lorsalor.gallerycast;

import android.content.Context;

import com.lorsalor.filesystem.EntryFactory;
import com.lorsalor.image.Rational;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.PhotoMetaData;

import java.io.File;

/**
 * Serves the scaled file from the cache but reports the delegate's fingerprint, timestamp,
 * dimensions and name, so the scaled copy looks like the original.
 */
public class ScaledPhotoSource extends BaseImage {
    private BaseImage delegate;

    public ScaledPhotoSource(BaseImage delegate, File cacheDir) {
        super(EntryFactory.wrap(getScaledFile(cacheDir)));
        this.delegate = delegate;
    }

    /**
     * The name is fixed, so every instance using the same cache directory points at one file, and
     * each new scaled image replaces the last.
     */
    public static File getScaledFile(File cacheDir) {
        return new File(cacheDir, "scaled.jpg");
    }

    public static File getScaledFile(Context context) {
        return getScaledFile(context.getCacheDir());
    }

    /**
     * Lives beside the scaled file in the same cache directory.
     */
    public static File getTempFile(Context context) {
        return new File(context.getCacheDir(), "scaled.jpg.tmp");
    }

    // Attributes come from the original image
    @Override
    public long getFingerprint() {
        return delegate.getFingerprint();
    }

    @Override
    public long getTimestamp() {
        return delegate.getTimestamp();
    }

    @Override
    public Rational getDimensions() {
        return delegate.getDimensions();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    public BaseImage getDelegate() {
        return delegate;
    }

    @Override
    protected PhotoMetaData parseMetaData(boolean wantMeta) {
        // No meta data for scaled photos
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Both sides must be ScaledPhotoSource, so a scaled source never equals a plain BaseImage
        // even when super.equals would match.
        return (o instanceof ScaledPhotoSource) && super.equals(o);
    }
}
