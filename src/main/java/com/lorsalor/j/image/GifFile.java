/*
 * Handles GIF, PNG, BMP and, on API 14 and above, WebP files without reading any tags.
 * parseMetaData installs an ObjectDecoder as the image source, and it also becomes the thumbnail
 * only for files under 256 KiB (262144 bytes). For larger files this method leaves thumbnail as it
 * was.
 */
package com.lorsalor.j.image;

import android.os.Build;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.decode.ObjectDecoder;

/**
 * A file from the filesystem
 *
 */
public class GifFile extends BaseImage {

    public GifFile(FileEntry file) {
        super(file);
    }

    @Override
    protected PhotoMetaData parseMetaData(final boolean readTags) {
        source = new ObjectDecoder();
        if (file.getLength() < 256 * 1024)
        {
            thumbnail = source;
        }
        return null;
    }

    public static String getSupportedExtensions() {
        return "gif.png.bmp"
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ".webp" : "");
    }
}
