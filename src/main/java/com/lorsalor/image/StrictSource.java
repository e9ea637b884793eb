/*
 * Wraps a Source so that running out of data throws an IOException instead of returning false.
 * ensureAvailable, skip and seek therefore only ever return true, which lets parsers chain reads
 * without checking each result; the other methods pass straight through.
 */
package com.lorsalor.image;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("WeakerAccess")
public class StrictSource implements Source {
    private Source source;

    public StrictSource(final Source source) {
        this.source = source;
    }

    @Override
    public boolean ensureAvailable(final int amount) throws IOException {
        if (source.ensureAvailable(amount)) {
            return true;
        }
        throw new IOException("End of Stream");
    }

    @Override
    public boolean skip(final long amount) throws IOException {
        if (source.skip(amount)) {
            return true;
        }
        throw new IOException("End of Stream");
    }

    @Override
    public ByteBuffer getBuffer() {
        return source.getBuffer();
    }

    @Override
    public long position() {
        return source.position();
    }

    @Override
    public boolean seek(final long absolute) throws IOException {
        // Any side effect of the failed call, such as a clamped position, has already happened
        // when the exception is thrown.
        if (source.seek(absolute)) {
            return true;
        }
        throw new IOException("End of Stream");
    }

    @Override
    public void close() {
        source.close();
    }

    @Override
    public long size() {
        return source.size();
    }
}
