/*
 * Reads a raw file's first two TIFF directories. The first supplies the timestamp, orientation,
 * the source JPEG range and the metadata tags; the second supplies the thumbnail range.
 * Orientation, source and thumbnail lookup are skipped once a thumbnail exists, and metadata is
 * built only when wantMeta is true.
 */
package com.lorsalor.j.meta.raw;

import com.lorsalor.image.Ifd;
import com.lorsalor.image.TiffTags;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.image.PhotoMetaData;
import com.lorsalor.j.image.RawImage;

import java.io.IOException;
import java.util.List;

public class ArwParser extends RawImage {
    public ArwParser(FileEntry file) {
        super(file);
    }

    @Override
    protected PhotoMetaData parseMetaData(boolean wantMeta) throws IOException {
        List<Ifd> list = parser.readIfds(file, 2);
        Ifd main = list.get(0);

        // Runs even when a thumbnail already exists, unlike the orientation and ranges below.
        readTimestamp(main);
        if (!hasThumbnail()) {

            setOrientation(main.getInt(TiffTags.ORIENTATION, 0));
            readSourceRange(main, TiffTags.JPEG_INTERCHANGE, TiffTags.JPEG_INTERCHANGE_LENGTH, 0);

            Ifd jpg = list.get(1);
            readThumbnailRange(jpg);
        }

        PhotoMetaData meta = null;
        if (wantMeta) {
            meta = new PhotoMetaData();
            meta.readTags(main);
            // Metadata size comes from the pixel-dimension tags of the first directory.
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
        return "arw.sr2";
    }

}
