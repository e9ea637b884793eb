/*
 * Sends a fixed response whose header text is built once in the constructor, optionally with an
 * HTML body.
 */
package com.lorsalor.http.response;

import com.lorsalor.http.HttpHeaderUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class StaticResponse extends ChannelResponse {
    private final ByteBuffer body;
    private final StringBuilder headers;

    public StaticResponse(String startLine) {
        this(startLine, null, false);
    }

    protected StaticResponse(String startLine, byte[] body, boolean close) {
        int contentLength;
        // startLine is the first text of the header block, so the caller includes its line ending.
        headers = new StringBuilder(startLine);
        HttpHeaderUtil.appendServerHeader(headers);
        headers.append(HttpHeaderUtil.dateHeader());
        if (body != null) {
            contentLength = body.length;
            this.body = ByteBuffer.wrap(body);
            headers.append("Content-Type: text/html; charset=\"utf-8\"\r\n");
        } else {
            this.body = null;
            // A response without a body still states Content-Length: 0.
            contentLength = 0;
        }
        headers.append("Content-Length: " + contentLength + "\r\n");
        if (close) {
            addConnectionCloseHeader(headers);
        }
        headers.append("\r\n");
    }

    @Override
    protected boolean writeBody(SelectionKey key, SocketChannel sc) throws IOException {
        sc.write(body);
        return !body.hasRemaining();
    }

    @Override
    protected StringBuilder buildHeaders() {
        // Without a body, keepAlive becomes false, so the response completes after the headers and
        // writeBody never sees a null buffer.
        setKeepAlive(body != null);
        return headers;
    }
}
