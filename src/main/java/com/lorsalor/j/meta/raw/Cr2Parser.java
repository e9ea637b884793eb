/*
 * Reads a raw file's first two TIFF directories. The first gives size, timestamp, orientation, the
 * strip-based source range and the metadata tags; the second gives the thumbnail range. All
 * image-location work, including size and timestamp, is skipped once a thumbnail exists.
 */
package com.lorsalor.j.meta.raw;

import com.lorsalor.image.Ifd;
import com.lorsalor.image.TiffTags;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.image.PhotoMetaData;
import com.lorsalor.j.image.RawImage;

import java.io.IOException;
import java.util.List;

public class Cr2Parser extends RawImage {
    public Cr2Parser(FileEntry file) {
        super(file);
    }

    @Override
    protected PhotoMetaData parseMetaData(boolean wantMeta) throws IOException {
        List<Ifd> list = parser.readIfds(file, 2);
        Ifd main = list.get(0);
        if (!hasThumbnail()) {

            // Image size comes from the width and height tags, while metadata size below comes
            // from the pixel-dimension tags.
            readSize(main, TiffTags.IMAGE_WIDTH, TiffTags.IMAGE_HEIGHT);
            readTimestamp(main);
            setOrientation(main.getInt(TiffTags.ORIENTATION, 0));

            // The source is taken from the strip offset and byte count tags of the first
            // directory.
            readSourceRange(main, TiffTags.STRIP_OFFSETS, TiffTags.STRIP_BYTE_COUNTS, 0);

            Ifd jpg = list.get(1);
            readThumbnailRange(jpg);
        }

        PhotoMetaData meta = null;
        if (wantMeta) {
            meta = new PhotoMetaData();
            meta.readTags(main);
            meta.readSize(main, TiffTags.PIXEL_X_DIMENSION, TiffTags.PIXEL_Y_DIMENSION);
        }
        return meta;
    }

    /**
     * Get the list of potential extensions separated by '.'
     *
     * @return list
     */
    public static String getExtensions() {
        return "cr2";
    }
}
