/*
 * An IOException that carries the HTTP status code together with an error message or an underlying
 * cause.
 */
package com.lorsalor.http.response;

import java.io.IOException;

public class HttpStatusException extends IOException {
    private final int statusCode;

    public HttpStatusException(int statusCode, String errorBody) {
        super(errorBody);
        this.statusCode = statusCode;
    }

    public HttpStatusException(int statusCode, IOException cause) {
        super(cause);
        this.statusCode = statusCode;
    }
}
