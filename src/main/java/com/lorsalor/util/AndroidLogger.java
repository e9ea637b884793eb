package com.lorsalor.util;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Copies log messages to the Android logger. This is useful if a library/code logs to jul but only android is available.
 * Works for levels which are in both.
 *
 */
public class AndroidLogger extends Logger {

    public static String loggerName = "Lorsalor.AndroidLogger";

    public static void install(String rootLoggerName) {
        // Side effect: the root logger name also becomes ServerNames.serverName.
        ServerNames.serverName = rootLoggerName;
        loggerName = rootLoggerName;

        AndroidLogger rootAndroidLogger = new AndroidLogger(rootLoggerName);
        rootAndroidLogger.setLevel(Level.FINEST);// Always log everything and let Android decide using its tags
        // addLogger returns false and keeps the existing logger if one with this name is already
        // registered.
        LogManager.getLogManager().addLogger(rootAndroidLogger);
    }

    public AndroidLogger(String name) {
        // No resource bundle, so messages are passed through unlocalized.
        super(name, null);
    }

    @Override
    public void log(Level level, String msg) {
        // Level filtering is left to Android. CONFIG and any custom level fall through to info.
        String name = getName();
        if (level == Level.FINE)
            Log.d(name, msg);
        else if (level == Level.WARNING)
            Log.w(name, msg);
        else if (level == Level.INFO)
            Log.i(name, msg);
        else if (level == Level.SEVERE)
            Log.e(name, msg);
        else if (level == Level.FINEST || level == Level.FINER)
            Log.v(name, msg);
        else
            Log.i(name, msg);
    }

    @Override
    public void log(Level level, String msg, Throwable e) {
        String name = getName();
        if (level == Level.FINE)
            Log.d(name, msg, e);
        else if (level == Level.WARNING)
            Log.w(name, msg, e);
        else if (level == Level.INFO)
            Log.i(name, msg, e);
        else if (level == Level.SEVERE)
            Log.e(name, msg, e);
        else if (level == Level.FINEST || level == Level.FINER)
            Log.v(name, msg, e);
        else
            Log.i(name, msg, e);
    }
}
