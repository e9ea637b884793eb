package com.lorsalor.j.decode;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.j.image.Thumbnailer;

public class ThumbnailDecoder extends Thumbnailer{
    private final long videoId;
    public ThumbnailDecoder(long videoId){
        this.videoId = videoId;
    }
    @Override
    public Bitmap decode(ThumbRequest request, FileEntry entry) {
        // The kind argument for the media store thumbnail comes from MediaFile.thumbnailKind of the
        // requested size. The bitmap, possibly null, is then passed to ensureSize.
        int kind = MediaFile.thumbnailKind(request.width, request.height);
        ContentResolver resolver = request.context.getContentResolver();
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId, kind, request.options);
        ensureSize(bitmap);
        return bitmap;
    }
}
