/*
 * Decodes an image held in a fixed span of the entry, length bytes from start. The span is read
 * with ByteSource.readRange and cached under the request path by CachedDecoder.
 */
package com.lorsalor.j.decode;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.source.ByteSource;

import java.io.IOException;

public class RangeDecoder extends CachedDecoder {
    protected final int start;
    protected final int length;

    public RangeDecoder(int start, int length) {
        this.start = start;
        this.length = length;
    }

    @Override
    public byte[] readBytes(FileEntry entry) throws IOException {
        return ByteSource.readRange(entry, start, length);
    }
    public int getLength(){
        return length;
    }
    public int getStart(){
        return start;
    }
}
