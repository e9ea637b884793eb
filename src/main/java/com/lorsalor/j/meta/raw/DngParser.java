/*
 * Locates a raw file's source image, size and thumbnail through the first directory and its
 * subdirectories, and fills metadata when asked. The first subdirectory is read only for the
 * metadata size. The second holds the source strips and image size, while the top directory gives
 * the timestamp, orientation, make and tags. A second top-level directory is read for the
 * thumbnail only for one make prefix.
 */
package com.lorsalor.j.meta.raw;

import com.lorsalor.image.Ifd;
import com.lorsalor.image.Rational;
import com.lorsalor.image.TiffTags;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.image.PhotoMetaData;
import com.lorsalor.j.image.RawImage;

import java.io.IOException;
import java.util.List;

public class DngParser extends RawImage {
    public DngParser(FileEntry file) {
        super(file);
    }

    @Override
    protected PhotoMetaData parseMetaData(boolean wantMeta) throws IOException {
        List<Ifd> list = parser.readDngIfds(file);
        Ifd dir0 = list.get(0);
        // At least two subdirectories are needed when no thumbnail exists; the first is always
        // read.
        List<Ifd> subDirs = dir0.getSubDirectories();

        Ifd raw = subDirs.get(0);
        if (!hasThumbnail()) {
            Ifd main = subDirs.get(1);

            readTimestamp(dir0);
            setOrientation(dir0.getInt(TiffTags.ORIENTATION, 0));

            readSourceRange(main, TiffTags.STRIP_OFFSETS, TiffTags.STRIP_BYTE_COUNTS, 0);
            readSize(main, TiffTags.IMAGE_WIDTH, TiffTags.IMAGE_HEIGHT);
            final String make = dir0.getString(TiffTags.MAKE);
            // Applies only to makes starting with this prefix, and only when a second top-level
            // directory exists; otherwise no thumbnail range is read here.
            if (make != null && make.startsWith("PENTAX") && (list.size() > 1)) {
                Ifd thumb = list.get(1);
                // The thumbnail range comes from tags 4 and 3 of that directory.
                readThumbnailRange(thumb, Short.valueOf((short) 4), Short.valueOf((short) 3));
                final Object[] thumbSize = thumb.getObjects(Short.valueOf((short) 2));
                // Tag 2 must hold at least two numbers, used as thumbnail width and height.
                // Setting the size relies on readThumbnailRange having set thumbnail.
                thumbnail.setSize(new Rational(((Number)thumbSize[0]).intValue(), ((Number)thumbSize[1]).intValue()));
            }
        }

        PhotoMetaData meta = null;
        if (wantMeta) {
            meta = new PhotoMetaData();
            meta.readTags(dir0);
            // Metadata size comes from the first subdirectory, not the one used for the image
            // size.
            meta.readSize(raw, TiffTags.IMAGE_WIDTH, TiffTags.IMAGE_HEIGHT);
        }

        return meta;
    }

    /**
     * Get the list of potential extensions separated by '.'
     * @return list
     */
    public static String getExtensions() {
        return "dng";
    }
}
