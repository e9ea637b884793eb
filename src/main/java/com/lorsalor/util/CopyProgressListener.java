package com.lorsalor.util;

/**
 * Notified as copy progresses
 *
 */
public interface CopyProgressListener {

    /**
     * Number of bytes to read from source and write to target (before calling update).
     * @return number of bytes to copy
     */
    long getChunkSize();

    /**
     * Called by Copier with total copied
     * @param totalWritten
     *            bytes copied
     * @return true to continue copying, false to stop
     */
    boolean onProgress(long totalWritten);

}
