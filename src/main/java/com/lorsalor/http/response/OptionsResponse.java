/*
 * Answers an OPTIONS request with headers only. Allow lists the methods given at construction, and
 * a DAV header is added when PROPFIND is among them.
 */
package com.lorsalor.http.response;

import com.lorsalor.http.HttpHeaderUtil;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

public class OptionsResponse extends ChannelResponse {
    final private List<String> methods;

    public OptionsResponse(List<String> methods) {
        this.methods = methods;
    }

    @Override
    protected StringBuilder buildHeaders() {
        StringBuilder headers = new StringBuilder("HTTP/1.1 200 OK\r\n");
        HttpHeaderUtil.appendServerHeader(headers);
        headers.append(HttpHeaderUtil.dateHeader());
        HttpHeaderUtil.appendContentLength(headers, 0L);
        headers.append("Allow: ");
        {
            String prefix = "";
            for (String method : methods) {
                headers.append(prefix);
                headers.append(method);
                prefix = ", ";
            }
        }
        headers.append("\r\n");
        if (methods.contains("PROPFIND")) {
            headers.append("DAV: 1" + "\r\n");
        }
        headers.append("\r\n");
        return headers;
    }

    @Override
    protected boolean writeBody(SelectionKey key, SocketChannel sc) {
        // There is no body, so the response is complete at once.
        return true;
    }
}
