package com.lorsalor.j.meta.raw;

import com.lorsalor.image.Ifd;
import com.lorsalor.image.TiffTags;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.image.PhotoMetaData;
import com.lorsalor.j.image.RawImage;

import java.io.IOException;
import java.util.List;

/**
 * RAF: the first IFD supplies timestamp, orientation, the embedded JPEG range, size and tags. The
 * second IFD describes the JPEG.
 */
public class RafParser extends RawImage {
    public RafParser(FileEntry file) {
        super(file);
    }

    @Override
    protected PhotoMetaData parseMetaData(boolean wantMeta) throws IOException {
        List<Ifd> list = parser.readRafIfds(file);
        Ifd main = list.get(0);
        if (!hasThumbnail()) {

            readTimestamp(main);
            setOrientation(main.getInt(TiffTags.ORIENTATION, 0));

            readSourceRange(main, TiffTags.JPEG_INTERCHANGE, TiffTags.JPEG_INTERCHANGE_LENGTH, 0);
            // Size is read from the PIXEL_X_DIMENSION and PIXEL_Y_DIMENSION tags, as in the Cr2Parser,
            // SrwParser and ArwParser metadata.
            readSize(main, TiffTags.PIXEL_X_DIMENSION, TiffTags.PIXEL_Y_DIMENSION);

            Ifd jpg = list.get(1);
            readThumbnailRange(jpg);
        }

        PhotoMetaData meta = null;
        if (wantMeta) {
            meta = new PhotoMetaData();
            meta.readTags(main);
        }
        return meta;
    }

    /**
     * Get the list of potential extensions separated by '.'
     * @return list
     */
    public static String getExtensions() {
        return "raf";
    }
}
