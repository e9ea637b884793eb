package com.lorsalor.http.handler;

import com.lorsalor.http.HttpConnection;

import java.nio.channels.SelectionKey;

public interface KeyHandler {
    public void handle(SelectionKey key, HttpConnection transport);

    /**
     * @return true if it can accept the specified method; false otherwise
     */
    public boolean accepts(String method);
}
