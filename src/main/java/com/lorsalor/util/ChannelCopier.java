package com.lorsalor.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Implements a simple channel copier which copies from a file channel to a writable channel in chunks.
 *
 */
public class ChannelCopier implements CopyProgressListener {
    private final FileChannel channel;
    private final WritableByteChannel target;
    
    /**
     * Notified of each chunk copy
     */
    private final CopyProgressListener listener;

    /**
     * Creates an instance
     * @param source
     *            channel to read bytes from
     * @param target
     *            channel to write bytes to
     * @param copyListener
     *            if non-NULL, receive progress updates on each chunk write
     */

    public ChannelCopier(FileChannel source, WritableByteChannel target, CopyProgressListener copyListener) {
        this.channel = source;
        this.target = target;
        // With no listener the copier acts as its own listener and copies to the end without
        // stopping.
        this.listener = copyListener == null ? this : copyListener;
    }

    /**
     * Copy a range from the source channel to target channel. On return, the source and target channels will be closed.
     * The copy stops early if the listener returns false.
     */
    public void copyRange(long start, long count) throws IOException {
        long end = start + count;
        long chunk = listener.getChunkSize();
        long amount = Long.MAX_VALUE;
        try {
            // A transfer of 0 bytes ends the loop, for example when start is past the end of the
            // file.
            while (start < end && amount > 0) {

                // Each transfer is capped at COPY_CHUNK and at the rest of the range, whatever the
                // chunk size is, so progress is reported only once transfers add up to the chunk.
                amount = channel.transferTo(start, Math.min(COPY_CHUNK, end - start), target);

                start += amount;

                // chunk counts down the bytes left before the next report. Example: a 300 KiB
                // chunk with 128 KiB transfers reports after the third transfer, then restarts the
                // count and does not carry the overshoot.
                if (amount < chunk) {
                    chunk -= amount;
                } else if (listener.onProgress(start)) {
                    chunk = listener.getChunkSize();
                } else {
                    break;
                }

            }
        } catch (Throwable t) {
            close();
            throw t;
        }
        close();
    }

    /**
     * Copies the entire byte stream to the target channel and closes both before returning
     */
    public void copyAll() throws IOException {
        copyRange(0, channel.size());
    }

    /**
     * Close errors are swallowed so the target is still closed when closing the source fails.
     */
    public void close() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {

            }
        }
        if (target != null) {
            try {
                target.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Default listener used when none is given: always returns true so the copy continues.
     * 
     * @param totalWritten
     *            total bytes copied
     */
    @Override
    public boolean onProgress(long totalWritten) {
        return true;
    }

    /**
     * Returns the maximum number of bytes to copy before returning control to the listener. This default returns
     * Long.MAX_VALUE since no listener is indicated.
     * @return chunk size in bytes
     */
    @Override
    public long getChunkSize() {
        return Long.MAX_VALUE;
    }

    /**
     * The size of the copy chunk.
     */
    private static final int COPY_CHUNK = 128*1024;
}
