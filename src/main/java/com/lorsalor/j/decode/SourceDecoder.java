/*
 * Decodes image bytes that a ByteSource produces for the entry, so the range, embedded, named and
 * whole-file sources can all feed the cached decoder.
 */
package com.lorsalor.j.decode;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.source.ByteSource;

import java.io.IOException;

public class SourceDecoder extends CachedDecoder {
    private final ByteSource source;
    public SourceDecoder(ByteSource source){
        this.source = source;
    }
    @Override
    protected byte[] readBytes(FileEntry entry) throws IOException {
        return source.read(entry);
    }
    public ByteSource getSource(){
        return source;
    }

}
