package com.lorsalor.http.client.async;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Process http bodies of various types including:
 * <ul>
 * <li>Content-Length</li>
 * <li>Chunked</li>
 * </ul>
 */
public interface BodyReader {
    /**
     * @return the internal body buffer
     */
    ByteBuffer getBody();

    /**
     * Provide the first chunk of bytes. It may optionally complete the body and return true
     *
     * @param bbuf a freshly initialized ByteBuffer that contains the first block of bytes to feed the reader
     * @return true if the body is complete; false otherwise
     * @throws IOException if there is an error parsing HTTP
     */
    boolean feed(ByteBuffer bbuf) throws IOException;

    /**
     * Read the next block of bytes from the SocketChannel.<br>
     * This method should only be called if the Body is incomplete. <br>
     * Complete is indicated by {@link #feed(ByteBuffer)} and this method returning true.
     *
     * @return true if the body has been completely received; false otherwise
     * @throws IOException if there is an error parsing HTTP
     */
    boolean read(SocketChannel channel) throws IOException;
}
