/*
 * Writes SDK log lines at Android debug level, filtered by the level the facade returns.
 * Throwables are written at warn level.
 */
package com.appodeal.ads.utils;

import com.appodeal.ads.Appodeal;

/** The SDK's log: "[tag] event: message" under the tag "Appodeal", by the facade's log level. */
public class Log {

    public enum LogLevel {
        none, debug, verbose
    }

    public static final String TAG = "Appodeal";

    public static void log(String tag, String event, String message, LogLevel level) {
        LogLevel current = Appodeal.getLogLevel();
        // Levels rank none < debug < verbose. A line is written only when the current level ranks
        // at least as high as the line's level, so at debug a verbose line is dropped; a line
        // marked none is never written.
        if (level == LogLevel.none || current.ordinal() < level.ordinal()) {
            return;
        }
        android.util.Log.d(TAG, message == null
                ? String.format("[%s] %s", tag, event)
                : String.format("[%s] %s: %s", tag, event, message));
    }

    public static void log(String tag, String event, LogLevel level) {
        log(tag, event, null, level);
    }

    public static void log(String tag, String event, String message) {
        log(tag, event, message, LogLevel.debug);
    }

    public static void log(Throwable throwable) {
        // Stack traces skip the level ranking: any current level except none writes them.
        if (Appodeal.getLogLevel() != LogLevel.none) {
            android.util.Log.w(TAG, throwable);
        }
    }
}
