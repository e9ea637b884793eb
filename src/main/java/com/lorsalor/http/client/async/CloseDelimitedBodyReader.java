/*
 * Collects a body whose end is marked by the server closing the connection, growing the body
 * buffer to fit each read.
 */
package com.lorsalor.http.client.async;

import com.lorsalor.util.ByteUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class CloseDelimitedBodyReader implements BodyReader {
    private ByteBuffer body;
    private final ByteBuffer readBuffer = ByteBuffer.allocate(1500);

    @Override
    public boolean feed(ByteBuffer bbuf) {
        if (bbuf.hasRemaining()) {
            body = ByteBuffer.allocate(bbuf.remaining());
            ByteUtils.putUpTo(body, bbuf);
        } else {
            body = ByteBuffer.allocate(0);
        }
        // The end cannot be known from the fed bytes, so feed never completes.
        return false;
    }

    @Override
    public boolean read(SocketChannel channel) throws IOException {
        boolean rc = false;
        int last = channel.read(readBuffer);
        // An immediate read of zero bytes is not the end: only the end of stream ends the body
        if (last != 0) {
            while (last > 0) {
                appendBuffer();
                last = channel.read(readBuffer);
            }
            // Complete only when the last read returned -1. A burst of reads that ends in a 0 read
            // waits for the next event.
            rc = last < 0;
        }
        return rc;
    }

    private void appendBuffer() {
        ((Buffer) readBuffer).flip();
        // Example: a full 200-byte body and 1500 newly read bytes make a 1700-byte body that holds
        // both.
        if (body.remaining() < readBuffer.remaining()) {
            ByteBuffer existing = body;
            body = ByteBuffer.allocate(existing.position() + readBuffer.remaining());
            ((Buffer) existing).flip();
            ByteUtils.putUpTo(body, existing);
        }
        ByteUtils.putUpTo(body, readBuffer);
        ((Buffer) readBuffer).clear();
    }

    @Override
    public ByteBuffer getBody() {
        return body;
    }
}
