/*
 * Serves an Android drawable resource as a thumbnail and ignores the file entry. The first decode
 * measures the resource with a bounds-only pass and caches the size, so later calls skip that
 * pass. Every call then runs prepareRequest and decodes with the request's options.
 */
package com.lorsalor.j.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.Rational;

public class ResourceImage extends Thumbnailer {
    private final int resourceId;

    public ResourceImage(int resourceId){
        this.resourceId = resourceId;
    }

    @Override
    public Bitmap decode(ThumbRequest request, FileEntry fileEntry) {
        if(size == null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(request.context.getResources(), resourceId, options);
            setSize(new Rational(options.outWidth, options.outHeight));
        }
        prepareRequest(request);
        return BitmapFactory.decodeResource(request.context.getResources(), resourceId, request.options);
    }
}
