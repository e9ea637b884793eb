/*
 * Gives a lazily created shared error handler, a LogErrorHandler unless instance is already set,
 * for logging exceptions with metadata.
 */
package com.lorsalor.error;

import java.util.Map;

public abstract class ErrorHandler {
    protected static ErrorHandler instance;

    public static ErrorHandler getInstance() {
        if (instance == null) {
            instance = new LogErrorHandler();
        }
        return instance;
    }

    public abstract void log(Exception ex, Map<String, String> metadata);
}
