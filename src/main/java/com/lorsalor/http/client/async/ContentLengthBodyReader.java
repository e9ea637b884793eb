/*
 * Reads a body of known length into a buffer of exactly that size, and the body is complete once
 * the buffer is full.
 */
package com.lorsalor.http.client.async;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ContentLengthBodyReader implements BodyReader {
    private final ByteBuffer body;

    public ContentLengthBodyReader(int len) {
        body = ByteBuffer.allocate(len);
    }

    @Override
    public boolean feed(ByteBuffer bbuf) {
        body.put(bbuf);
        return !body.hasRemaining();
    }

    @Override
    public boolean read(SocketChannel channel) throws IOException {
        // End of stream before the buffer is full is an error rather than a short body.
        if (channel.read(body) < 0) {
            throw new EOFException("Connection closed before the end of the body");
        }
        return !body.hasRemaining();
    }

    @Override
    public ByteBuffer getBody() {
        return body;
    }
}
