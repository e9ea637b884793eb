/*
 * Reads the whole of a sibling file, found by name in the entry's parent, and returns null when
 * that file does not exist. getLength reports the length given at construction, not a measured
 * size.
 */
package com.lorsalor.j.source;

import com.lorsalor.filesystem.FileEntry;

import java.io.IOException;

public class NamedSource extends ByteSource{
    private final String name;
    private final int length;
    public NamedSource(String name, int length, byte type) {
        super(type);
        this.name = name;
        this.length = length;
    }

    @Override
    public byte[] read(FileEntry entry) throws IOException {
        byte[] data = null;
        FileEntry source = entry.getParent().child(name);
        if (source.exists()) {
            // The file's length is cast to int, so the file is read in a single readRange call.
            data = readRange(source, 0, (int)source.getLength());
        }
        return data;
    }
    @Override
    public int getLength (){
        return length;
    }
}
