/*
 * Sends a fixed 404 HTML page, always with Connection: Close.
 */
package com.lorsalor.http.response;

import com.lorsalor.http.HttpHeaderUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class NotFoundResponse extends ChannelResponse {

    private final static byte[] NOT_FOUND_PAGE =
            ("<HTML><TITLE>What You Talking About Willis?</TITLE><BODY><H1>404 Not Found</H1></BODY></HTML>").getBytes();
    /**
     * Each instance wraps the shared page bytes in its own buffer, so one response's write
     * position does not affect another's.
     */
    private ByteBuffer body;

    public NotFoundResponse() {
        body = ByteBuffer.wrap(NOT_FOUND_PAGE);
    }

    @Override
    protected StringBuilder buildHeaders() {
        StringBuilder headers = new StringBuilder("HTTP/1.1 404 Not Found\r\n");
        HttpHeaderUtil.appendServerHeader(headers);
        headers.append(HttpHeaderUtil.dateHeader());
        headers.append("Content-Type: text/html; charset=\"utf-8\"\r\n");
        // The length is the byte count of the page, so it matches what writeBody sends.
        headers.append("Content-Length: " + NOT_FOUND_PAGE.length + "\r\n");
        addConnectionCloseHeader(headers);
        headers.append("\r\n");
        return headers;
    }

    @Override
    protected boolean writeBody(SelectionKey key, SocketChannel sc) throws IOException {
        sc.write(body);
        // A partial write returns false, and the next writable event continues from the buffer's
        // position.
        return !body.hasRemaining();
    }
}
