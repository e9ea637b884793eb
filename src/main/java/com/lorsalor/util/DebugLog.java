package com.lorsalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

/**
 * Implements a simple memory buffered debug log.
 * <p>Encourages organizing of events by keeping and displaying time stamps with the events.
 *
 */
public class DebugLog {

    /**
     * Logs a message and throwable stack trace
     * @param level of log
     * @param obfuscatedSource encoded tag which identifies the source of the log
     * @param msg
     *            message to put in log.
     * @param t
     *            throwable to generate and place stack trace
     */
    public static void logEncodedWithThrowable(Level level, byte[] obfuscatedSource, String msg, Throwable t) {
        // The stack trace is logged as a second message after msg.
        logEncodedMessages(level, obfuscatedSource, msg, stackTraceToString(t));
    }

    private static String stackTraceToString(Throwable t) {
        if (t == null) {
            // A null throwable logs the literal text "null".
            return "null";
        }

        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        t.printStackTrace(printWriter);

        // Closing flushes the PrintWriter into the StringWriter before it is read.
        printWriter.close();

        return result.toString();
    }

    /**
     * Logs a throwable
     * @param level of log
     * @param obfuscatedSource encoded tag which identifies the source of the log
     * @param t
     *            throwable to log
     */
    public static void logEncodedThrowable(Level level, byte[] obfuscatedSource, Throwable t) {
        logEncodedMessages(level, obfuscatedSource, stackTraceToString(t));
    }

    /**
     * Logs a message. Does not log straight through if not loggable. Appends to previous if previous contains the same message.
     * 
     * @param level
     *            of log
     * @param obfuscatedSource encoded tag which identifies the source of the log
     * @param messages
     *            variable string arguments to log. Inserts white space between args
     */
    public static void logEncodedMessages(Level level, byte[] obfuscatedSource, String... messages) {
        // With minLevel at its initial OFF, only messages logged at Level.OFF pass.
        if (isLoggable(level)) {
            StringBuilder builder = new StringBuilder(40);
            // The decoded tag comes first, and each message follows it after a single space.
            builder.append(XorCodec.xorToString(obfuscatedSource));
            if (messages != null) {
                for (int i = 0; i < messages.length; i++) {
                    builder.append(' ');
                    builder.append(messages[i]);
                }
            }
            appendLine(builder.toString());
        }
    }
    /**
     * Appends message to log. Appends to previous if previous contains the same message.
     * @param message to append
     */
    public static synchronized void appendLine(String message) {
        // SimpleDateFormat and Calendar are not thread-safe. The synchronized modifier serializes
        // their use here.
        Date now = new Date();

        if (!lines.isEmpty()) {
            int previousIndex = lines.size()-1;
            String previous = lines.get(previousIndex);
            // Matches only when message starts right after the last line's timestamp prefix.
            if (previous.indexOf(message, DebugLog.DATE_FORMAT.length()) == DebugLog.DATE_FORMAT.length()) {
                // Bundles only when the last line is exactly timestamp plus message, or already
                // ends with ']' from earlier bundling. A last line with other text after the
                // message gets a new line.
                if (previous.length() == message.length()+DebugLog.DATE_FORMAT.length() ||
                        previous.charAt(previous.length()-1) == ']') {
                /*
                 * Bundle identical messages together, calculating the time difference. Note that since dates are used, the times will not include day +/-.
                 * Bundled messages append the time delta (in msec).
                 */
                try {
                    // The stored stamp holds only time of day, so it parses as that time on 1
                    // January 1970 in the default time zone.
                    Date previousDate = dateFormat.parse(previous.substring(0, DebugLog.DATE_FORMAT.length()));
                    calendar.setTime(now);
                    // make the today value suitable for time zone delta compute
                    calendar.set(Calendar.YEAR, 1970);
                    calendar.set(Calendar.MONTH, 0);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    long timed = calendar.getTimeInMillis()-previousDate.getTime();
                    // Each repeat appends "+[delta]" measured from the first occurrence's stamp,
                    // as in "12:00:00:000 msg+[250]+[900]". Bundling returns before the trimming
                    // below.
                    lines.set(previousIndex, previous + "+[" + Long.toString(timed) + "]");
                    return;
                } catch (ParseException e) {
                    // Tried to parse something we created
                }
                }
            }
            // previousIndex is size-1, so trimming starts at 202 lines, and the list then holds
            // steady at MAX_LINES+2 after each add.
            if (previousIndex > MAX_LINES)
                lines.remove(0);
        }

        // The formatted stamp is always as long as DATE_FORMAT, 13 characters, which the prefix
        // checks above rely on.
        lines.add(dateFormat.format(now) + message);

    }
    /**
     * level is unused. Arguments are joined by single spaces with no leading space.
     */
    private static StringBuilder buildMessage(Level level, String... messages) {
        StringBuilder builder = new StringBuilder(40);
        if (messages != null) {
            for (int i = 0; i < messages.length; i++) {
                if (i > 0)
                    builder.append(' ');
                builder.append(messages[i]);
            }
        }
        return builder;
    }

    /**
     * Logs a message. Does not log straight through if not loggable. Appends to previous if previous contains the same message.
     * 
     * @param level
     *            of log
     * @param messages
     *            variable string arguments to log. Inserts white space between args
     */
    public static void logMessages(Level level, String... messages) {
        if (isLoggable(level)) {
            StringBuilder builder = buildMessage(level, messages);
            appendLine(builder.toString());
        }

    }

    /**
     * Logs a message and throwable stack trace
     * @param level of log
     * @param msg
     *            message to put in log.
     * @param t
     *            throwable to generate and place stack trace
     */
    public static void logThrowable(Level level, String msg, Throwable t) {
        logMessages(level, msg, stackTraceToString(t));
    }

    /**
     * Returns true if the level is at or above the minimum level to log
     */
    public static boolean isLoggable(Level level) {
        // Compares java.util.logging integer levels: INFO is 800 and FINE is 500, so with minLevel
        // FINE, INFO passes.
        return level.intValue() >= minLevel.intValue();
    }
    private static Level minLevel = Level.OFF;
    private static int MAX_LINES = 200;
    private static ArrayList<String> lines = new ArrayList<String>(40);

    /**
     * The pattern ends in a space and its length equals every formatted stamp's length, so it
     * doubles as the prefix length.
     */
    private static final String DATE_FORMAT = "HH:mm:ss:SSS ";
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
    /**
     * Shared instance, reused under appendLine's lock.
     */
    private static Calendar calendar = Calendar.getInstance();
    
    /**
     * Generated encoded entries
     */
    public final static byte[] ENCODED_a = new byte[] { 0x17, (byte) 0xED, 0x75, (byte) 0xF9, 0x21, (byte) 0xD8, 0x30, (byte) 0xCB, 0x38, (byte) 0x8A, 0x13, (byte) 0xCB, 0x3C, (byte) 0xC6, 0x30, (byte) 0xCE };
    public final static byte[] ENCODED_b = new byte[] { 0x17, (byte) 0xC5, 0x3A, (byte) 0xDE, 0x75, (byte) 0xE8, 0x39, (byte) 0xC5, 0x36, (byte) 0xC1 };
    public final static byte[] ENCODED_c = new byte[] { 0x16, (byte) 0xC6, 0x20, (byte) 0xD9, 0x21, (byte) 0xCF, 0x27, (byte) 0x8A, 0x17, (byte) 0xD3, 0x21, (byte) 0xCF, 0x26 };
    public final static byte[] ENCODED_d = new byte[] { 0x16, (byte) 0xF8, 0x14, (byte) 0xF9, 0x1D };
    public final static byte[] ENCODED_e = new byte[] { 0x16, (byte) 0xC5, 0x25, (byte) 0xD3, 0x75, (byte) 0xEC, 0x34, (byte) 0xC3, 0x39, (byte) 0xCF, 0x31 };
    public final static byte[] ENCODED_f = new byte[] { 0x11, (byte) 0xCF, 0x26, (byte) 0xDE, 0x27, (byte) 0xC5, 0x2C };
    public final static byte[] ENCODED_g = new byte[] { 0x10, (byte) 0xD8, 0x27, (byte) 0xC5, 0x27 };
    public final static byte[] ENCODED_h = new byte[] { 0x10, (byte) 0xD2, 0x21, (byte) 0xCF, 0x3B, (byte) 0xCE, 0x30, (byte) 0xCE, 0x75, (byte) 0xFA, 0x34, (byte) 0xD8, 0x21, (byte) 0xC3, 0x21, (byte) 0xC3, 0x3A, (byte) 0xC4 };
    public final static byte[] ENCODED_i = new byte[] { 0x13, (byte) 0xF9, 0x6F };
    public final static byte[] ENCODED_j = new byte[] { 0x12, (byte) 0xCF, 0x21, (byte) 0x8A, 0x16, (byte) 0xCB, 0x25, (byte) 0xCB, 0x36, (byte) 0xC3, 0x21, (byte) 0xD3, 0x75, (byte) 0xEC, 0x34, (byte) 0xC3, 0x39, (byte) 0xCF, 0x31 };
    public final static byte[] ENCODED_k = new byte[] { 0x12, (byte) 0xFA, 0x1, (byte) 0x8A, 0x17, (byte) 0xC6, 0x3A, (byte) 0xC9, 0x3E };
    public final static byte[] ENCODED_l = new byte[] { 0x12, (byte) 0xFA, 0x1, (byte) 0x8A, 0x5, (byte) 0xCB, 0x27, (byte) 0xDE };
    public final static byte[] ENCODED_m = new byte[] { 0x39, (byte) 0xDF, 0x3B, (byte) 0xE3, 0x3B, (byte) 0xCC, 0x3A };
    public final static byte[] ENCODED_n = new byte[] { 0x19, (byte) 0xFF, 0x1B, (byte) 0x8A, 0x27, (byte) 0xCF, 0x34, (byte) 0xCE, 0x2C, (byte) 0x86, 0x75, (byte) 0xC8, 0x20, (byte) 0xDE, 0x75, (byte) 0x9A, 0x75, (byte) 0xC9, 0x34, (byte) 0xDA, 0x34, (byte) 0xC9, 0x3C, (byte) 0xDE, 0x2C, (byte) 0x84, 0x75, (byte) 0x8A, 0x7, (byte) 0xCF, 0x26, (byte) 0xCF, 0x21, (byte) 0xC3, 0x3B, (byte) 0xCD, 0x75, (byte) 0xCE, 0x30, (byte) 0xDC, 0x3C, (byte) 0xC9, 0x30 };
    public final static byte[] ENCODED_o = new byte[] { 0x18, (byte) 0xEC, 0x1, (byte) 0x8A, 0x17, (byte) 0xD3, 0x21, (byte) 0xCF, 0x26 };
    public final static byte[] ENCODED_p = new byte[] { 0x1B, (byte) 0xC5, 0x75, (byte) 0xE6, 0x0, (byte) 0xE4, 0x26, (byte) 0x8A, 0x27, (byte) 0xCF, 0x34, (byte) 0xCE, 0x2C, (byte) 0x84, 0x75, (byte) 0x8A, 0x6, (byte) 0xC6, 0x30, (byte) 0xCF, 0x25, (byte) 0xC3, 0x3B, (byte) 0xCD, 0x7B, (byte) 0x84, 0x7B };
    public final static byte[] ENCODED_q = new byte[] { 0x3A, (byte) 0xC4, 0x0, (byte) 0xD9, 0x37, (byte) 0xCF, 0x27, (byte) 0xD8, 0x3A, (byte) 0xD8 };
    public final static byte[] ENCODED_r = new byte[] { 0x5, (byte) 0xCF, 0x27, (byte) 0xC7, 0x3C, (byte) 0xD9, 0x26, (byte) 0xC3, 0x3A, (byte) 0xC4, 0x75, (byte) 0xEE, 0x30, (byte) 0xC4, 0x3C, (byte) 0xCF, 0x31, (byte) 0x8A, 0x33, (byte) 0xC5, 0x27, (byte) 0x8A };
    public final static byte[] ENCODED_s = new byte[] { 0x7, (byte) 0xCF, 0x24, (byte) 0xDF, 0x30, (byte) 0xD9, 0x21 };
    public final static byte[] ENCODED_t = new byte[] { 0x6, (byte) 0xC9, 0x34, (byte) 0xC4, 0x75, (byte) 0xEC, 0x34, (byte) 0xC3, 0x39, (byte) 0xCF, 0x31, (byte) 0x90 };
    public final static byte[] ENCODED_u = new byte[] { 0x1, (byte) 0xC5, 0x3A, (byte) 0x8A, 0x18, (byte) 0xCB, 0x3B, (byte) 0xD3, 0x75, (byte) 0xEF, 0x27, (byte) 0xD8, 0x3A, (byte) 0xD8, 0x26, (byte) 0x8A, 0x6, (byte) 0xC9, 0x34, (byte) 0xC4, 0x75, (byte) 0xEB, 0x37, (byte) 0xC5, 0x27, (byte) 0xDE, 0x30, (byte) 0xCE };
    public final static byte[] ENCODED_v = new byte[] { 0x6, (byte) 0xCF, 0x27, (byte) 0xDC, 0x30, (byte) 0xD8, 0x75, (byte) 0xF9, 0x3D, (byte) 0xDF, 0x21, (byte) 0xCE, 0x3A, (byte) 0xDD, 0x3B };
    public final static byte[] ENCODED_w = new byte[] { 0x6, (byte) 0xCF, 0x27, (byte) 0xDC, 0x30, (byte) 0xD8, 0x75, (byte) 0xF9, 0x21, (byte) 0xCB, 0x27, (byte) 0xDE, 0x30, (byte) 0xCE };
    public final static byte[] ENCODED_x = new byte[] { 0x6, (byte) 0xCF, 0x27, (byte) 0xDC, 0x30, (byte) 0xD8, 0x75, (byte) 0xF9, 0x21, (byte) 0xCB, 0x27, (byte) 0xDE, 0x75, (byte) 0xEC, 0x34, (byte) 0xC3, 0x39, (byte) 0xCF, 0x31 };
    public final static byte[] ENCODED_y = new byte[] { 0x6, (byte) 0xDE, 0x27, (byte) 0xCF, 0x34, (byte) 0xC7 };
    public final static byte[] ENCODED_z = new byte[] { 0x6, (byte) 0xDE, 0x27, (byte) 0xCF, 0x34, (byte) 0xC7, 0x75, (byte) 0xEC, 0x34, (byte) 0xC3, 0x39, (byte) 0xCF, 0x31 };
    public final static byte[] ENCODED_A = new byte[] { 0x0, (byte) 0xF9, 0x17, (byte) 0x8A, 0x11, (byte) 0xCF, 0x21, (byte) 0xCB, 0x36, (byte) 0xC2 };
    public final static byte[] ENCODED_B = new byte[] { 0x3, (byte) 0xE8, 0x7, (byte) 0x8A, 0x17, (byte) 0xC6, 0x3A, (byte) 0xC9, 0x3E };
    public final static byte[] ENCODED_C = new byte[] { 0x3, (byte) 0xCF, 0x27, (byte) 0xC9, 0x3C, (byte) 0xC5, 0x3B };
    public final static byte[] THREADED_WRITE_ERROR = ENCODED_a;
    public final static byte[] WRITE_ERROR = ENCODED_b;
    public final static byte[] SERVER_FAILURE = ENCODED_c;
    public final static String TAG = AndroidLogger.loggerName;
}
