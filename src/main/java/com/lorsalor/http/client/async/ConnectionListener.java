package com.lorsalor.http.client.async;

import java.io.IOException;

/**
 * Asynchronously notified that something has happened to the connection being read.
 *
 * @see #onError(AsyncHttpConnection, IOException)
 * @see #onComplete(AsyncHttpConnection)
 */
public interface ConnectionListener {
    /**
     * Called if an IOException occurs during processing of the connection
     */
    void onError(AsyncHttpConnection connection, IOException e);

    /**
     * Called once the body is completely read
     */
    void onComplete(AsyncHttpConnection connection);
}
