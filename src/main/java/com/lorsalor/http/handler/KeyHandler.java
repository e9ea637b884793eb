/*
 * Contract for server-side handlers that say, by path, whether they serve a request and then
 * handle its ready selection key.
 */
package com.lorsalor.http.handler;

import com.lorsalor.http.HttpConnection;

import java.nio.channels.SelectionKey;

public interface KeyHandler {
    public void handle(SelectionKey key, HttpConnection connection);

    /**
     * @return true if it can accept the specified path; false otherwise
     */
    public boolean accepts(String path);
}
