/*
 * Reads a fixed span of the entry itself, length bytes from offset, through readRange. getLength
 * reports that span length.
 */
package com.lorsalor.j.source;

import com.lorsalor.filesystem.FileEntry;

import java.io.IOException;

public class RangeSource extends ByteSource{
    protected final int offset;
    protected final int length;
    public RangeSource(int offset, int length, byte type) {
        super(type);
        this.offset = offset;
        this.length = length;
    }

    @Override
    public byte[] read(FileEntry entry) throws IOException {
        return readRange(entry, offset, length);
    }
    @Override
    public int getLength (){
        return length;
    }
}
