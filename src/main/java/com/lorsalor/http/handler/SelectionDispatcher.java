/*
 * A catch-all KeyHandler that accepts every path. For each key it asks the ResponseFactory for a
 * response built from the connection's request and starts that response with the same key and
 * connection.
 */
package com.lorsalor.http.handler;

import com.lorsalor.http.HttpConnection;
import com.lorsalor.http.response.ResponseFactory;

import java.nio.channels.SelectionKey;

public class SelectionDispatcher implements KeyHandler {

    private ResponseFactory delegate;

    public SelectionDispatcher(ResponseFactory delegate) {
        this.delegate = delegate;

    }

    @Override
    public void handle(SelectionKey key, HttpConnection connection) {
        // Hand the key to the handler created for the connection's request
        delegate.createResponse(connection.getRequest()).start(key, connection);
    }

    @Override
    public boolean accepts(String path) {
        return true;
    }
}
