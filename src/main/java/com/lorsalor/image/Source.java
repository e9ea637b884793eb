/*
 * Common contract for reading bytes to parse: callers read from getBuffer after the positioning
 * methods, which report the end of data by returning false.
 */
package com.lorsalor.image;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A buffer of bytes used to parse metadata from a file.
 */
public interface Source {
    ByteBuffer getBuffer();

    boolean ensureAvailable(final int amount) throws IOException;

    boolean skip(final long amount) throws IOException;

    long position();

    boolean seek(final long absolute) throws IOException;

    void close();

    long size();
}
