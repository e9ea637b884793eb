/*
 * Finds a raw file's source JPEG, thumbnail and metadata across the directories returned by
 * readNefIfds. The root directory gives timestamp, orientation and tags. Its first subdirectory
 * holds the source JPEG range and its second the metadata size. The third top-level directory
 * gives the thumbnail range.
 */
package com.lorsalor.j.meta.raw;

import com.lorsalor.image.Ifd;
import com.lorsalor.image.TiffTags;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.image.PhotoMetaData;
import com.lorsalor.j.image.RawImage;

import java.io.IOException;
import java.util.List;

public class NefParser extends RawImage {
    public NefParser(FileEntry file) {
        super(file);
    }

    @Override
    protected PhotoMetaData parseMetaData(boolean wantMeta) throws IOException {
        List<Ifd> list = parser.readNefIfds(file);
        Ifd root = list.get(0);
        // Both the first and the second subdirectory are read, so the root needs at least two when
        // no thumbnail exists and wantMeta is true.
        List<Ifd> subDirs = root.getSubDirectories();
        if (!hasThumbnail()) {

            readTimestamp(root);
            setOrientation(root.getInt(TiffTags.ORIENTATION, 0));
            readSourceRange(subDirs.get(0), TiffTags.JPEG_INTERCHANGE, TiffTags.JPEG_INTERCHANGE_LENGTH, 0);

            // Index 2 requires at least three top-level directories.
            Ifd jpg = list.get(2);
            readThumbnailRange(jpg);
        }

        PhotoMetaData meta = null;
        if (wantMeta) {
            meta = new PhotoMetaData();
            meta.readTags(root);
            meta.readSize(subDirs.get(1), TiffTags.IMAGE_WIDTH, TiffTags.IMAGE_HEIGHT);
        }
        return meta;
    }

    /**
     * Get the list of potential extensions separated by '.'
     *
     * @return list
     */
    public static String getExtensions() {
        return "nef.nrw";
    }
}
