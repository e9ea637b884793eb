/*
 * Locates an ORF file's thumbnail and source image and fills metadata from the first directory.
 * The thumbnail range is read directly from an undefined-type tag in the directory after the main
 * one, not through readThumbnailRange. The source range comes from the second directory returned
 * by readOrfIfds.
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

public class OrfParser extends RawImage {
    public OrfParser(FileEntry file) {
        super(file);
    }

    @Override
    protected PhotoMetaData parseMetaData(boolean wantMeta) throws IOException {
        List<Ifd> list = parser.readOrfIfds(file);
        Ifd main = list.get(0);
        if (!hasThumbnail()) {
            readTimestamp(main);
            setOrientation(main.getInt(TiffTags.ORIENTATION, 0));
            // The preview directory is the main directory's next directory, not an entry of list.
            Ifd preview = main.getNextDirectory();
            Ifd.UndefinedValue uv = preview.getUndefined((short) 0x100);
            // The thumbnail field is set directly from the tag's offset and length, which replaces
            // any earlier decoder.
            thumbnail = new RangeDecoder(uv.offset, uv.length);
            Ifd raw = list.get(1);
            // Passes raw.offset as the last argument, where the other parsers pass 0.
            readSourceRange(raw, Short.valueOf((short) 0x101), Short.valueOf((short) 0x102), raw.offset);
        }

        PhotoMetaData meta = null;
        if (wantMeta) {
            meta = new PhotoMetaData();
            meta.readTags(main);
            meta.readSize(main, TiffTags.IMAGE_WIDTH, TiffTags.IMAGE_HEIGHT);
        }
        return meta;
    }

    /**
     * Get the list of potential extensions separated by '.'
     *
     * @return list
     */
    public static String getExtensions() {
        return "orf";
    }
}
