/*
 * Serves a file entry through a read-ahead task that is given a BufferPool, when one is supplied.
 */
package com.lorsalor.http.response;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.readahead.ReadAheadTask;
import com.lorsalor.util.BufferPool;

import java.io.IOException;

public class ThrottledChannelResponse extends FileChannelResponse {
    private final String fileName;
    private final BufferPool throttle;

    public ThrottledChannelResponse(FileEntry fileEntry, BufferPool throttle) throws IOException {
        this.fileName = fileEntry.getName();
        this.throttle = throttle;
        // The read channel is opened at construction, so getSize and openRange can use it once
        // start runs.
        channel = fileEntry.openReadChannel();
    }

    @Override
    protected String getFileName() {
        return fileName;
    }

    @Override
    protected ReadAheadTask openRange(long rangeStart, long rangeEnd) {
        // A null throttle falls back to the plain read-ahead task; otherwise the task is given the
        // BufferPool.
        return throttle == null ? super.openRange(rangeStart, rangeEnd) :
            new ReadAheadTask(channel, rangeStart, rangeEnd, throttle);
    }
}
