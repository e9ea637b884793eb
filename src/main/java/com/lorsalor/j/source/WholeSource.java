/*
 * Reads the whole of a file fixed at construction and ignores the entry passed to read. It returns
 * null when that file does not exist, and getLength reports the length given at construction
 * rather than the file's current size.
 */
package com.lorsalor.j.source;

import com.lorsalor.filesystem.FileEntry;

import java.io.IOException;

public class WholeSource extends ByteSource {
    private final FileEntry source;
    private final int length;
    public WholeSource(FileEntry source, int length, byte type) {
        super(type);
        this.source = source;
        this.length = length;
    }

    @Override
    public byte[] read(FileEntry entry) throws IOException {
        byte[] data = null;
        if (source.exists()) {
            data = readRange(source, 0, (int)source.getLength());
        }
        return data;
    }
    @Override
    public int getLength (){
        return length;
    }
}
