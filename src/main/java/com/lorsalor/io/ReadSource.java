package com.lorsalor.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Implementations must not return 0 from read; PrefetchReader.readChunk throws
 * IllegalStateException on it.
 */
public interface ReadSource {

    /**
     * Read from a source
     *
     * @param destination The Buffer to write to
     * @return the number of bytes read or -1 if the end of source is reached
     * @throws IOException if there was a problem reading
     */
    int read(ByteBuffer destination) throws IOException;

    /**
     * Rewind to the start of the source.
     *
     * @throws IOException if there was a problem resetting
     */
    void rewind() throws IOException;

}
