/*
 * Reads an MP4 box header at the source buffer's current position: a 32-bit size and a type,
 * widened to a 64-bit size when needed. headerSize records how many bytes the header used, so
 * callers can find the payload and the end of the box.
 */
package com.lorsalor.mp4;

import com.lorsalor.image.BufferedChannelSource;

import java.nio.ByteBuffer;

public class AtomHeader {
    public final int type;
    public final long size;
    public final int headerSize;
    private int versionFlags;
    public AtomHeader(BufferedChannelSource source) {
        final ByteBuffer srcBuffer = source.getBuffer();
        int atomSize = srcBuffer.getInt();
        type = srcBuffer.getInt();
        // A size of 1 means a 64-bit size follows the type. A size of 0 means the box runs to the
        // end, taken here as the source size.
        if (atomSize == 1) {
            size = srcBuffer.getLong();
            headerSize = 16;
        } else if (atomSize == 0) {
            size = source.size();
            headerSize = 8;
        } else {
            // Masking keeps large sizes unsigned. For example, 0x80000000 becomes 2147483648
            // instead of a negative value.
            size = atomSize & 0xFFFFFFFFL;
            headerSize = 8;
        }
    }

    public void readVersionFlags(BufferedChannelSource source) {
        versionFlags = source.getBuffer().getInt();
    }

    public int getVersion() {
        return versionFlags >> 24;
    }

    @Override
    public String toString() {
        byte[] buffer = {(byte) (type >>> 24), (byte) (type >>> 16), (byte) (type >>> 8), (byte) type};
        return new String(buffer) + " - 0x" + java.lang.Long.toString(size, 16);
    }
}
