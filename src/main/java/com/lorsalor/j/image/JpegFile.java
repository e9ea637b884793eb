/*
 * Reads TIFF-style tag directories (Ifd) from JPEG data with the parser shared through BaseImage.
 * The first directory supplies size, timestamp, orientation and the PhotoMetaData tags. When a
 * second directory exists, the embedded thumbnail range is read from it; otherwise the image
 * source itself serves as the thumbnail.
 */
package com.lorsalor.j.image;

import android.content.Context;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.ByteBufferSource;
import com.lorsalor.image.Ifd;
import com.lorsalor.image.TiffTags;
import com.lorsalor.j.decode.ObjectDecoder;

import java.io.IOException;
import java.util.List;

/**
 * A file from the filesystem
 */
public class JpegFile extends BaseImage {

    public JpegFile(final FileEntry file) {
        super(file);
    }

    /**
     * Presets the timestamp and rotation before any parse has run.
     */
    public JpegFile(FileEntry file, long timestamp, int rotation) {
        this(file);
        this.dateTaken = timestamp;
        setRotation(rotation);
    }

    /**
     * Parses an in-memory copy while holding the shared parser's lock. It returns null when
     * parsing throws IOException or yields a null list.
     */
    public static PhotoMetaData fromBytes(byte[] bytes, Context context) {
        PhotoMetaData data = null;
        try {
            List<Ifd> tags;
            synchronized (parser) {
                tags = parser.parse(new ByteBufferSource(bytes));
            }
            data = buildFromTags(tags);
        } catch (IOException ignore) {
        }
        return data;
    }

    private static PhotoMetaData buildFromTags(final List<Ifd> tags) {
        final PhotoMetaData data;
        if (tags == null) {
            data = null;
        } else {
            data = new PhotoMetaData();
            // A non-null list is taken to hold at least one directory; the size comes from the
            // pixel X and Y dimension tags.
            Ifd main = tags.get(0);
            data.readTags(main);
            data.readSize(main, TiffTags.PIXEL_X_DIMENSION, TiffTags.PIXEL_Y_DIMENSION);
        }
        return data;
    }

    @Override
    protected PhotoMetaData parseMetaData(final boolean readTags) throws IOException {
        source = new ObjectDecoder();
        final List<Ifd> tags = parser.parse(file);
        // Skipped once a thumbnail exists, so a repeat parse keeps earlier state, yet tags are
        // still built when readTags is true.
        if (tags != null && !hasThumbnail()) {
            Ifd main = tags.get(0);
            readSize(main, TiffTags.PIXEL_X_DIMENSION, TiffTags.PIXEL_Y_DIMENSION);
            readTimestamp(main);
            if (main.contains(TiffTags.ORIENTATION.shortValue())) {
                setOrientation(main.getInt(TiffTags.ORIENTATION, 0));
            }
            if (tags.size() > 1) {
                readThumbnailRange(tags.get(1));
            } else {
                thumbnail = source;
            }
        }
        return readTags ? buildFromTags(tags) : null;
    }

    public static String getSupportedExtensions() {
        return "jpg.jpeg";
    }
}
