/*
 * Finds an RW2 file's source image, size, orientation and thumbnail across three directories, then
 * fills metadata. The first directory gives the timestamp and the source range, stored in an
 * undefined-type tag. The second gives orientation and image size. The third gives the thumbnail
 * range. wantMeta is passed to the directory reader, so the metadata step depends on what that
 * reader loads.
 */
package com.lorsalor.j.meta.raw;

import com.lorsalor.image.Ifd;
import com.lorsalor.image.TiffTags;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.decode.RangeDecoder;
import com.lorsalor.j.image.PhotoMetaData;
import com.lorsalor.j.image.RawImage;

import java.io.IOException;
import java.util.List;

public class Rw2Parser extends RawImage {
    public Rw2Parser(FileEntry file) {
        super(file);
    }

    @Override
    protected PhotoMetaData parseMetaData(boolean wantMeta) throws IOException {
        List<Ifd> list = parser.readRw2Ifds(file, wantMeta);
        Ifd main = list.get(0);
        // Read outside the thumbnail check, so a second directory is always required.
        Ifd sec = list.get(1);
        if (!hasThumbnail()) {

            readTimestamp(main);
            // Orientation comes from the second directory, not the first.
            setOrientation(sec.getInt(TiffTags.ORIENTATION, 0));

            Ifd.UndefinedValue uv = main.getUndefined((short) 0x2e);
            // The source is set directly from the tag's offset and length instead of through
            // readSourceRange.
            source = new RangeDecoder(uv.offset, uv.length);
            readSize(sec, TiffTags.PIXEL_X_DIMENSION, TiffTags.PIXEL_Y_DIMENSION);

            // Index 2 requires a third directory when no thumbnail exists.
            Ifd jpg = list.get(2);
            readThumbnailRange(jpg);
        }

        PhotoMetaData meta = null;
        if (wantMeta) {
            meta = new PhotoMetaData();
            meta.readTags(main);
            // Metadata size comes from the directory after sec, through the
            // PANASONIC_IMAGE_WIDTH and PANASONIC_IMAGE_HEIGHT tags.
            meta.readSize(sec.getNextDirectory(), TiffTags.PANASONIC_IMAGE_WIDTH, TiffTags.PANASONIC_IMAGE_HEIGHT);
        }

        return meta;
    }

    /**
     * Get the list of potential extensions separated by '.'
     *
     * @return list
     */
    public static String getExtensions() {
        return "rw2";
    }
}
