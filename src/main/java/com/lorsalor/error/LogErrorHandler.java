/*
 * Logs an exception at WARNING level to the logger named by ServerNames.serverName, with the
 * exception attached and any metadata appended to the message.
 */
package com.lorsalor.error;

import com.lorsalor.util.ServerNames;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogErrorHandler extends ErrorHandler {

    @Override
    public void log(Exception ex, Map<String, String> metadata) {
        // The message is ex.toString() then " <key=value,...>" in the map's iteration order, e.g.
        // IOException "x" with a=1,b=2 gives "java.io.IOException: x <a=1,b=2>"; null or empty
        // metadata adds nothing.
        StringBuilder baseEx = new StringBuilder(ex.toString());
        if (metadata != null && !metadata.isEmpty()) {
            baseEx.append(" <");
            String delimiter = "";
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                baseEx.append(delimiter);
                baseEx.append(entry.getKey());
                baseEx.append('=');
                baseEx.append(entry.getValue());
                delimiter = ",";
            }
            baseEx.append('>');
        }
        Logger.getLogger(ServerNames.serverName).log(Level.WARNING, baseEx.toString(), ex);
    }
}
