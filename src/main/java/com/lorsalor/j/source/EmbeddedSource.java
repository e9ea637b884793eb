/*
 * Reads a picture stored as base64 inside the entry's metadata. The span from offset of length
 * size in the buffer from CoverArtExtractor.extractPicture is decoded and parsed as a picture
 * block, and only the image data at its end is returned.
 */
package com.lorsalor.j.source;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.CoverArtExtractor;
import com.lorsalor.util.Base64Decoder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class EmbeddedSource extends ByteSource {
    private final int offset;
    private final int size;

    public EmbeddedSource(int offset, int size, byte type) {
        super(type);
        this.offset = offset;
        this.size = size;
    }

    @Override
    public byte[] read(FileEntry entry) throws IOException {
        ByteBuffer embedded = CoverArtExtractor.extractPicture(entry, null);
        byte[] data;
        // The check is written as offset > capacity - size so that a large offset plus size cannot
        // overflow int and slip past it.
        if (offset < 0 || size < 0 || offset > embedded.capacity() - size) {
            throw new IOException("Invalid embedded picture range: " + offset + "+" + size);
        }
        ((Buffer) embedded).position(offset);
        ((Buffer) embedded).limit(offset + size);
        data = new byte[embedded.remaining()];
        embedded.get(data);
        // The decoded block is a run of big-endian fields: a leading int, a length-prefixed mime
        // string, a length-prefixed description, 16 bytes of fixed fields, and then the
        // length-prefixed image data.
        data = Base64Decoder.decode(data);
        ByteBuffer map = ByteBuffer.wrap(data);
        map.getInt(); // leading int, unused
        int mime = readLength(map, 0);
        ((Buffer) map).position(mime + map.position()); // mime data
        // following is 16 here, so the description length is accepted only if the 16 fixed bytes
        // after the description still fit.
        int desc = readLength(map, 16);
        ((Buffer) map).position(desc + map.position() + 16); // desc + 16 bytes of fixed fields
        data = new byte[readLength(map, 0)];
        map.get(data);
        return data;
    }

    private static int readLength(ByteBuffer map, int following) throws IOException {
        if (map.remaining() < 4) {
            throw new IOException("Truncated picture block");
        }
        int length = map.getInt();
        if (length < 0 || length > map.remaining() - following) {
            throw new IOException("Invalid picture block length: " + length);
        }
        return length;
    }

    @Override
    public int getLength() {
        // Base64 carries 6 bits per character, so this gives the decoded size of the whole block:
        // 400 characters give 300 bytes.
        return size * 6 / 8;
    }
}
