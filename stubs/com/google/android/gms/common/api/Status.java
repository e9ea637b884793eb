/*
 * Stand-in for Play services' Status (its name is not written in the project's source): a status
 * code, 0 for success.
 */
package com.google.android.gms.common.api;

/**
 * Play services' Status also exposes its code and a message; here only isSuccess reads the code.
 */
public final class Status implements Result {
    static final int NETWORK_ERROR = 7;
    static final int INTERRUPTED = 14;
    static final int CANCELED = 16;

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
