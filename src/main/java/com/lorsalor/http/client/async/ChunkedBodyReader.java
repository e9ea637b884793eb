/*
 * Decodes a chunked body read from a SocketChannel into one growing body buffer. chunkBuffer
 * collects the bytes that hold size lines. parseChunks takes a complete size line from its start,
 * grows body by that size, moves the following data into body and keeps the rest compacted for the
 * next size line. While body still has room, read fills it straight from the channel, since those
 * bytes are chunk data.
 */
package com.lorsalor.http.client.async;

import com.lorsalor.util.ByteUtils;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ChunkedBodyReader implements BodyReader {
    private ByteBuffer body;
    private ByteBuffer chunkBuffer;
    private boolean complete;

    @Override
    public boolean feed(ByteBuffer bbuf) throws IOException {
        // At least 1500 bytes, so later channel reads have room after the bytes fed from the
        // header.
        chunkBuffer = ByteBuffer.allocate(Math.max(bbuf.remaining(), 1500));
        chunkBuffer.put(bbuf);
        complete = parseChunks();
        if (body == null)
            body = ByteBuffer.allocate(0);
        return complete;
    }

    @Override
    public boolean read(SocketChannel channel) throws IOException {
        int rc = Integer.MAX_VALUE;
        // Stops when a read yields 0 (no more data for now) or -1, or once the terminating chunk
        // was parsed.
        while (rc > 0 && !complete) {
            if (body.hasRemaining()) {
                rc = channel.read(body);
            } else {
                // chunkBuffer keeps the bytes parseChunks could not use yet
                rc = channel.read(chunkBuffer);
                complete = parseChunks();
            }
        }
        if (rc < 0 && !complete) {
            throw new EOFException("Connection closed before the end of the chunked body");
        }
        return complete;
    }

    @Override
    public ByteBuffer getBody() {
        return body;
    }

    private boolean parseChunks() throws IOException {
        byte[] bytes = chunkBuffer.array();
        int end = chunkBuffer.position();
        boolean rc = false;
        int index = 1;
        while (index < end) {
            // The size is read once its line break has come
            if (bytes[index] == '\r' && index + 1 < end) {
                // A leading CR is the CRLF that ends the previous chunk's data. Example: with
                // "\r\n0\r\n\r\n" left, start is 2, the CR is found at index 3, and hex "0" ends
                // the body.
                int start = bytes[0] == '\r' ? 2 : 0;
                // Chunk Size
                String hex = new String(bytes, start, index - start);
                try {
                    // Anything other than hex digits, such as a chunk extension, ends up as an
                    // IOException.
                    int size = Integer.parseInt(hex, 16);
                    if (size == 0) {
                        rc = true;
                        break;
                    }

                    if (body == null) {
                        body = ByteBuffer.allocate(size);
                    } else {
                        ByteBuffer existing = body;
                        // The new body holds the bytes written so far plus room for this chunk's
                        // size.
                        body = ByteBuffer.allocate(size + existing.position());
                        ((Buffer) existing).flip();
                        body.put(existing);
                    }
                    // Body after chunk size
                    ((Buffer) chunkBuffer).flip();
                    ((Buffer) chunkBuffer).position(index + 2);
                    if (chunkBuffer.hasRemaining()) {
                        ByteUtils.putUpTo(body, chunkBuffer);
                    }
                    chunkBuffer.compact();
                    if (chunkBuffer.position() > 0) {
                        rc = parseChunks();
                    }
                    break;
                } catch (NumberFormatException e) {
                    throw new IOException("Unparsable ChunkSize: " + hex, e);
                }
            }
            index++;
        }
        return rc;
    }

}
