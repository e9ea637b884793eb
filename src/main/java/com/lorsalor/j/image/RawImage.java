/*
 * Raw image files whose decodable preview sits at a byte range inside the file. Subclasses call
 * readSourceRange to point source at a RangeDecoder for that range. initBounds parses the IFDs
 * found at the range start to read pixel dimensions, then still runs the base bounds decode.
 * getLength reports the range length.
 */
package com.lorsalor.j.image;

import android.content.Context;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.FileSource;
import com.lorsalor.image.Ifd;
import com.lorsalor.image.TiffTags;
import com.lorsalor.j.decode.RangeDecoder;

import java.io.IOException;
import java.util.List;

public abstract class RawImage extends BaseImage {

    public RawImage(FileEntry file) {
        super(file);
    }

    protected void readSourceRange(final Ifd ifd, final Short thumbOffsetId, final Short thumbLengthId, final int offset) {
        // The offset is added to the tag value, and a missing tag defaults to -1 - offset, so the
        // sum is -1 and is rejected. Example: offset 8 with tag 1000 gives 1008.
        final int thumbOffset = ifd.getInt(thumbOffsetId, -1 - offset) + offset;
        final int length = ifd.getInt(thumbLengthId, -1);
        if(thumbOffset > 0 && length > 0) {
            this.source = new RangeDecoder(thumbOffset, length);
        }
    }

    @Override
    protected void initBounds(Context context) throws IOException {
        if(source instanceof RangeDecoder) {
            final RangeDecoder decoder = (RangeDecoder) source;
            final FileSource fileSource = new FileSource(file, 512);
            try {
                final List<Ifd> ifds = parser.read(fileSource, decoder.getStart());
                if (ifds != null) {
                    // Only the first IFD is read for size, and readSize sets it only when both
                    // dimension tags exist.
                    final Ifd mainDir = ifds.get(0);
                    readSize(mainDir, TiffTags.PIXEL_X_DIMENSION, TiffTags.PIXEL_Y_DIMENSION);
                }
            } finally {
                // The file source is closed even when parsing throws.
                fileSource.close();
            }
        }
        // The base bounds decode runs whether or not a size was read above.
        super.initBounds(context);
    }

    public RangeDecoder getRawDecoder() {
        return source instanceof RangeDecoder?((RangeDecoder)source):null;
    }

    @Override
    public long getLength() {
        // 0 when source is not a RangeDecoder.
        return source instanceof RangeDecoder?((RangeDecoder)source).getLength():0;
    }

    @Override
    public String getDescription() {
        return "image/x-image-raw";
    }
}
