/*
 * Maps each Level to an android.util.Log priority and filters by comparing enum ordinals against
 * the static LogLevel, so the order of Level decides what is written. GetLogCategory supplies the
 * tag, with a fallback when none is given.
 */
package com.pelmerio.androliv;

import android.util.Log;

/**
 * Writes through android.util.Log every message at or below LogLevel. The category is the tag.
 */
public class LLog {
    /**
     * The declaration order is the verbosity order. None has ordinal 0, so with it nothing passes,
     * because every message level is at least Error.
     */
    public enum Level {
        None,
        Error,
        Warning,
        Info,
        Debug,
        Verbose
    }

    /**
     * Public and mutable. For example, Info (ordinal 3) passes Error, Warning and Info but drops
     * Debug (4) and Verbose (5).
     */
    public static Level LogLevel = Level.Info;
    public static Level LogLevelToFile = Level.None;
    private static final String DEFAULT_CATEGORY = "Pelmerio";

    public static String GetLogCategory() {
        return DEFAULT_CATEGORY;
    }

    public static String GetLogCategory(String category) {
        // A null or empty category falls back to the default tag.
        return (category == null || category.isEmpty()) ? DEFAULT_CATEGORY : category;
    }

    public static void V(String category, String message) {
        write(Level.Verbose, Log.VERBOSE, category, message);
    }

    public static void D(String category, String message) {
        write(Level.Debug, Log.DEBUG, category, message);
    }

    public static void I(String category, String message) {
        write(Level.Info, Log.INFO, category, message);
    }

    public static void W(String category, String message) {
        write(Level.Warning, Log.WARN, category, message);
    }

    public static void E(String category, String message) {
        write(Level.Error, Log.ERROR, category, message);
    }

    public static void E(String category, String message, Throwable throwable) {
        // The stack trace goes on its own line after the message, under the same Error check.
        write(Level.Error, Log.ERROR, category, message + '\n' + Log.getStackTraceString(throwable));
    }

    private static void write(Level level, int priority, String category, String message) {
        if (LogLevel.ordinal() >= level.ordinal()) {
            Log.println(priority, GetLogCategory(category), message);
        }
    }
}
