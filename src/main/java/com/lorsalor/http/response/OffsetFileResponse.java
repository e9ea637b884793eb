/*
 * Serves a slice of a file entry as if it were a whole file of the given length.
 */
package com.lorsalor.http.response;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.readahead.ReadAheadTask;

import java.io.IOException;

/**
 * Return part of a file starting from offset for the given length
 */
public class OffsetFileResponse extends ThrottledChannelResponse {
    private long offset;
    private long length;

    /**
     * Create object for serving part of a file
     *
     * @param entry to read from
     * @param offset to start at
     * @param length to serve
     */
    public OffsetFileResponse(FileEntry entry, long offset, long length) throws IOException {
        super(entry, null);
        this.offset = offset;
        this.length = length;
    }

    @Override
    public long getSize() {
        // Reporting the slice length as the size makes Range handling work inside the slice.
        return length;
    }

    @Override
    protected ReadAheadTask openRange(long start, long end) {
        // Example: offset 4096 and bytes=100-199 read file bytes 4196 up to 4296, exclusive.
        return super.openRange(offset + start, offset + end);
    }
}
