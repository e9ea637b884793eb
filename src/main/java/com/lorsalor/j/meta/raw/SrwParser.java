/*
 * Reads a raw file's first two TIFF directories, guarding each optional subdirectory. The first
 * directory gives timestamp, orientation, image size and tags. Its first subdirectory, when
 * present, holds the source JPEG range, and its second holds the metadata size. The thumbnail
 * range comes from the second top-level directory's first subdirectory.
 */
package com.lorsalor.j.meta.raw;

import com.lorsalor.image.Ifd;
import com.lorsalor.image.TiffTags;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.image.PhotoMetaData;
import com.lorsalor.j.image.RawImage;

import java.io.IOException;
import java.util.List;

public class SrwParser extends RawImage {
    public SrwParser(FileEntry file) {
        super(file);
    }

    @Override
    protected PhotoMetaData parseMetaData(boolean wantMeta) throws IOException {
        List<Ifd> list = parser.readIfds(file, 2);
        Ifd main = list.get(0);
        // May be null or empty; every later use checks for both.
        List<Ifd> subDirs = main.getSubDirectories();
        if (!hasThumbnail()) {

            readTimestamp(main);
            setOrientation(main.getInt(TiffTags.ORIENTATION, 0));

            if (subDirs != null && !subDirs.isEmpty()) {
                readSourceRange(subDirs.get(0), TiffTags.JPEG_INTERCHANGE, TiffTags.JPEG_INTERCHANGE_LENGTH, 0);
            }
            // Image size is read from the first directory even when there is no subdirectory for
            // the source.
            readSize(main, TiffTags.PIXEL_X_DIMENSION, TiffTags.PIXEL_Y_DIMENSION);
        }
        // Unlike the other parsers, the thumbnail range is read even when a thumbnail already
        // exists.
        if (list.size() > 1) {
            List<Ifd> mainSubDirs = list.get(1).getSubDirectories();
            if (mainSubDirs != null && !mainSubDirs.isEmpty()) {
                readThumbnailRange(mainSubDirs.get(0));
            }
        }

        PhotoMetaData meta = null;
        if (wantMeta) {
            meta = new PhotoMetaData();
            meta.readTags(main);
            // With fewer than two subdirectories, the metadata is returned without a size.
            if (subDirs != null && subDirs.size() > 1) {
                meta.readSize(subDirs.get(1), TiffTags.IMAGE_WIDTH, TiffTags.IMAGE_HEIGHT);
            }
        }
        return meta;
    }

    /**
     * Get the list of potential extensions separated by '.'
     *
     * @return list
     */
    public static String getExtensions() {
        return "srw";
    }

}
