/*
 * Supplies the decoder with the bytes for a request as an array: they are looked up in the cache
 * field by request path, and only on a miss are they read through the subclass's readBytes and
 * then stored.
 */
package com.lorsalor.j.decode;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.image.ThumbRequest;

import java.io.IOException;

public abstract class CachedDecoder extends BitmapDecoder{
    @Override
    protected Object decodeObject(ThumbRequest request, FileEntry entry) throws IOException {
        return readCached(request, entry);
    }

    protected byte[] readCached(ThumbRequest request, FileEntry entry) throws IOException {
        byte[] data = cache.getBytes(request.path);
        if (data == null) {
            data = readBytes(entry);
            // A null path cannot key the cache, and null data is not stored, so a failed read is
            // tried again on the next call.
            if (request.path != null && data != null) {
                cache.put(request.path, data);
            }
        }
        return data;
    }

    protected abstract byte[] readBytes(FileEntry entry) throws IOException;
}
