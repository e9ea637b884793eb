/*
 * Chooses the input that BitmapDecoder reads: null for an empty entry, the canonical path for a
 * LocalFile, and an open read channel for any other entry.
 */
package com.lorsalor.j.decode;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.j.image.ThumbRequest;

import java.io.IOException;

public class ObjectDecoder extends BitmapDecoder{

    @Override
    protected Object decodeObject(ThumbRequest request, FileEntry entry) throws IOException {

        return entry.getLength() == 0 ? null : entry instanceof LocalFile ? entry.getCanonicalPath() : entry.openReadChannel();
    }
}
