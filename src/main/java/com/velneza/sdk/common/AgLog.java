/*
 * Static logger that SDK code writes through under one tag. Each method pairs a java.util.logging
 * Level, used for filtering, with an android.util.Log priority, used for output.
 */
package com.velneza.sdk.common;

import android.util.Log;

import java.util.logging.Level;

/**
 * SDK logger over android.util.Log. Messages below the level given to setLogLevel are dropped:
 * d is FINE, i is INFO, w is WARNING, e and c are SEVERE.
 */
public class AgLog {
    private static final String TAG = "VelneZa";

    /**
     * Volatile so a level set on one thread is seen by logging on others; the default ALL drops
     * nothing until setLogLevel is called.
     */
    private static volatile Level mLevel = Level.ALL;

    public static void setLogLevel(Level level) {
        mLevel = level;
    }

    public static void d(String message) {
        d(message, null);
    }

    public static void d(String message, Throwable throwable) {
        log(Level.FINE, Log.DEBUG, message, throwable);
    }

    public static void i(String message) {
        i(message, null);
    }

    public static void i(String message, Throwable throwable) {
        log(Level.INFO, Log.INFO, message, throwable);
    }

    public static void w(String message) {
        w(message, null);
    }

    public static void w(String message, Throwable throwable) {
        log(Level.WARNING, Log.WARN, message, throwable);
    }

    public static void e(String message) {
        e(message, null);
    }

    public static void e(String message, Throwable throwable) {
        log(Level.SEVERE, Log.ERROR, message, throwable);
    }

    /**
     * Critical: an SDK state that should never happen.
     */
    public static void c(String message) {
        c(message, null);
    }

    public static void c(String message, Throwable throwable) {
        log(Level.SEVERE, Log.ASSERT, message, throwable);
    }

    private static void log(Level level, int priority, String message, Throwable throwable) {
        // Example: with the level at WARNING (900), i at INFO (800) is dropped while w, e and c at
        // WARNING or SEVERE pass; OFF drops everything.
        if (mLevel == Level.OFF || level.intValue() < mLevel.intValue()) {
            return;
        }
        // A throwable's stack trace goes after a newline in the same println, so message and trace
        // stay one log entry.
        Log.println(priority, TAG, throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable));
    }
}
