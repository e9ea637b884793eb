/*
 * Body reader for a zero Content-Length: it is complete at once, and getBody gives a new empty
 * buffer on each call.
 */
package com.lorsalor.http.client.async;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class EmptyBodyReader implements BodyReader {
    @Override
    public boolean feed(ByteBuffer bbuf) {
        return true;

    }

    @Override
    public boolean read(SocketChannel channel) {
        return true;// Already complete in feed method
    }

    @Override
    public ByteBuffer getBody() {
        return ByteBuffer.allocate(0);
    }
}
