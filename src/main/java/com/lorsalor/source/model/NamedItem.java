package com.lorsalor.source.model;

import com.lorsalor.http.response.HttpStatusException;

/**
 * HTTP Status exception + error code
 */
public class NamedItem extends HttpStatusException {
    private final String errorCode;

    public NamedItem(int status, String errorCode, String description) {
        // The message joins code and description with a hyphen: code "a" and description "b"
        // give "a-b".
        super(status, errorCode + "-" + description);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
