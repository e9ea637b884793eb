/*
 * Base for sources that produce an image's bytes for an entry. Each source carries a type code and
 * reports an expected length, and readRange is the shared helper that reads a byte span through
 * the entry's read channel.
 */
package com.lorsalor.j.source;

import com.lorsalor.filesystem.FileEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public abstract class ByteSource {
    private byte type = 0;

    protected ByteSource(byte thumbType) {
        type = thumbType;
    }

    // 1 = JPEG, 2 = PNG, 3 = WEBP, 0 = other
    public static byte typeFromName(String fileName) {
        byte type = 0;
        // Upper-casing first makes the suffix test ignore case. The suffix needs no dot, so
        // "photo.jpg" gives 1.
        fileName = fileName.toUpperCase();
        if (fileName.endsWith("JPEG") || fileName.endsWith("JPG")) {
            type = 1;
        } else if (fileName.endsWith("PNG")) {
            type = 2;
        } else if (fileName.endsWith("WEBP")) {
            type = 3;
        }
        return type;
    }

    public static byte[] readRange(FileEntry entry, int offset, int length) throws IOException {
        byte[] buffer = new byte[length];
        FileChannel channel = entry.openReadChannel();
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
            // A positional read at offset needs no seek and leaves the channel's own position
            // unchanged.
            channel.read(byteBuffer, offset);
            channel.close();
            buffer = byteBuffer.array();
        } finally {
            channel.close();
        }
        return buffer;
    }

    public abstract int getLength();

    public abstract byte[] read(FileEntry entry) throws IOException;
}
