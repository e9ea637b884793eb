package com.lorsalor.http.response;

import com.lorsalor.http.HttpRequest;

/**
 * Factory to create a channel response object for a given http request
 *
 * @see ChannelResponse
 */
public interface ResponseFactory {
    /**
     * Return a response object to handle the given request or null if no response object is available to respond to the
     * given request.
     */
    ChannelResponse createResponse(HttpRequest request);
}
