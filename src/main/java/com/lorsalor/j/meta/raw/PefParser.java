/*
 * Reads three top-level TIFF directories: the first gives timestamp, orientation and tags, the
 * second the thumbnail range, and the third the source JPEG range and image size. When a thumbnail
 * already exists, only metadata is built, and only when wantMeta is true.
 */
package com.lorsalor.j.meta.raw;

import com.lorsalor.image.Ifd;
import com.lorsalor.image.TiffTags;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.image.PhotoMetaData;
import com.lorsalor.j.image.RawImage;

import java.io.IOException;
import java.util.List;

public class PefParser extends RawImage {
    public PefParser(FileEntry file) {
        super(file);
    }

    @Override
    protected PhotoMetaData parseMetaData(boolean wantMeta) throws IOException {
        List<Ifd> list = parser.readIfds(file, 3);
        Ifd main = list.get(0);
        // Index 2 is read unconditionally, so three directories are required even when a thumbnail
        // exists.
        Ifd sub = list.get(2);
        if (!hasThumbnail()) {

            readTimestamp(main);
            setOrientation(main.getInt(TiffTags.ORIENTATION, 0));

            Ifd jpg = list.get(1);
            readThumbnailRange(jpg);
            readSourceRange(sub, TiffTags.JPEG_INTERCHANGE, TiffTags.JPEG_INTERCHANGE_LENGTH, 0);
            readSize(sub, TiffTags.IMAGE_WIDTH, TiffTags.IMAGE_HEIGHT);
        }

        PhotoMetaData meta = null;
        if (wantMeta) {
            meta = new PhotoMetaData();
            meta.readTags(main);
            // The same third directory's size is read again here for metadata, whether or not the
            // block above ran.
            meta.readSize(sub, TiffTags.IMAGE_WIDTH, TiffTags.IMAGE_HEIGHT);
        }

        return meta;
    }

    /**
     * Get the list of potential extensions separated by '.'
     *
     * @return list
     */
    public static String getExtensions() {
        return "pef";
    }
}
