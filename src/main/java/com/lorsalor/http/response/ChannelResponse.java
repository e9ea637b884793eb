/*
 * Drives one HTTP response on a non-blocking socket through a fixed sequence of states. start
 * attaches the object to the selection key and either reads the request body or queues the
 * headers. process is then called again on each selector event. It reads the body until inBuffer
 * is full, writes the header bytes in outBuffer, calls the subclass's writeBody until it reports
 * completion, and finally hands the key back through connection.finish. Subclasses supply the
 * headers and body, and any IOException ends the exchange by closing the key.
 */
package com.lorsalor.http.response;

import com.lorsalor.http.HttpConnection;
import com.lorsalor.http.IdRegistry;
import com.lorsalor.http.SelectionHandler;
import com.lorsalor.http.SelectorThread;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public abstract class ChannelResponse implements SelectionHandler {
    /**
     * States only move forward: READ_REQUEST while inBuffer fills, WRITE_RESPONSE_HEADER while
     * outBuffer drains, WRITE_RESPONSE while writeBody runs, then COMPLETE.
     */
    private enum ResponseState {READ_REQUEST, WRITE_RESPONSE_HEADER, WRITE_RESPONSE, COMPLETE}

    private static int nextSerial = 0;
    private ResponseState state = ResponseState.READ_REQUEST;
    /**
     * Decides whether a body follows the headers: when false, the header write goes straight to
     * COMPLETE and writeBody is never called; start clears it for HEAD and OPTIONS.
     */
    protected boolean keepAlive = true;
    private ByteBuffer outBuffer;
    protected ByteBuffer inBuffer;
    protected int serial;
    protected HttpConnection connection;
    /**
     * Set only by addConnectionCloseHeader and passed to connection.finish so the connection is
     * closed after this response rather than reused.
     */
    private boolean connectionClose;

    public ChannelResponse() {
        serial = nextSerial++;
    }

    @Override
    public int getTraceId() {
        return connection.trackingId;
    }

    public void start(SelectionKey sk, HttpConnection connection) {
        IdRegistry.setName(connection.trackingId, connection.getRequest().getLine(0));
        this.connection = connection;
        // Attaching here makes later selector events on this key reach this object's process
        // method.
        sk.attach(this);
        String method = connection.getRequest().getMethod();
        keepAlive = !("HEAD".equals(method) ||
            "OPTIONS".equals(method));
        int contentLength = connection.getRequest().getContentLength();
        if (contentLength > 0) {
            StringBuilder extraHeadersBuf = getExtraHeaders();
            if (extraHeadersBuf == null) {
                // The buffer is sized to exactly Content-Length, so readRequest's full-buffer test
                // marks the end of the body; bytes already read with the headers are copied in
                // first.
                inBuffer = ByteBuffer.allocate(contentLength);
                connection.drainTo(inBuffer);
                if (!inBuffer.hasRemaining()) {
                    // The whole body came with the headers: it is read (parsed) before replying
                    process(sk);
                }
            } else {
                // The extra headers are sent instead of buildHeaders output, the body is never
                // read, and after they drain writeBody runs as usual.
                outBuffer = ByteBuffer.wrap(extraHeadersBuf.toString().
                        getBytes());
                state = ResponseState.WRITE_RESPONSE_HEADER;
                sk.interestOps(SelectionKey.OP_WRITE);
            }
        } else {
            prepareHeaders(sk);
        }
        // Only a partly read body is still in READ_REQUEST here, so if the key is already readable
        // the next chunk is read now instead of waiting for another select.
        if (state == ResponseState.READ_REQUEST && sk.isReadable()) {
            process(sk);
        }
    }

    /**
     * Return response headers to send right away for a request with a body, instead of reading the body
     *
     * @return a StringBuilder containing the HTTP headers to be sent or null to read the request body
     */
    protected StringBuilder getExtraHeaders() {
        return null;
    }

    private void prepareHeaders(SelectionKey sk) {
        outBuffer = ByteBuffer.wrap(buildHeaders().toString().getBytes());
        state = ResponseState.WRITE_RESPONSE_HEADER;
        sk.interestOps(SelectionKey.OP_WRITE);
    }

    @Override
    public void process(SelectionKey key) {
        final SocketChannel channel = (SocketChannel) key.channel();
        try {
            if (state == ResponseState.READ_REQUEST) {
                // readRequest returns false until inBuffer is full; returning keeps the state so
                // the next readable event continues the read.
                if (!readRequest(key, channel)) return;
                prepareHeaders(key);
                // The headers are written only on a writable key; otherwise the OP_WRITE interest
                // set by prepareHeaders brings the key back later.
                if (!key.isWritable()) return;
            }
            if (state == ResponseState.WRITE_RESPONSE_HEADER) {
                // The write may be partial, so outBuffer is kept until it has no bytes left and
                // later writable events resume from its position.
                channel.write(outBuffer);
                if (!outBuffer.hasRemaining()) {
                    outBuffer = null;
                    if (keepAlive) {
                        state = ResponseState.WRITE_RESPONSE;
                    } else {
                        state = ResponseState.COMPLETE;
                    }
                }
            }
            // writeBody returns true only once the whole body is sent; false leaves the state
            // unchanged so the next event writes more.
            if (state == ResponseState.WRITE_RESPONSE && writeBody(key, channel)) {
                state = ResponseState.COMPLETE;
            }
            if (state == ResponseState.COMPLETE) {
                onComplete(key);
            }
        } catch (IOException e) {
            // Any IOException, including the EOFException from readRequest, closes the key, and
            // onComplete is not called.
            closeConnection(key);
        }
    }

    protected boolean readRequest(SelectionKey key, SocketChannel channel) throws IOException {
        if (channel.read(inBuffer) < 0) {
            // The client closed before the whole body came: process closes the connection
            throw new EOFException("Request body ended early");
        }
        return !inBuffer.hasRemaining();
    }

    protected void closeConnection(SelectionKey key) {
        SelectorThread.closeKey(key);
    }

    protected void onComplete(SelectionKey key) {
        connection.finish(key, connectionClose);
    }

    protected abstract boolean writeBody(SelectionKey key, SocketChannel sc) throws IOException;

    protected abstract StringBuilder buildHeaders();

    protected void addConnectionCloseHeader(StringBuilder headers) {
        headers.append("Connection: Close\r\n");
        connectionClose = true;
    }

    protected void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }
}
