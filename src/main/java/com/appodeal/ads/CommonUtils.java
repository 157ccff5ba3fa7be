/*
 * Runs work on the main thread and formats names for display. Every post, delayed post and cancel
 * goes through one handler bound to the main looper, so queued runnables run in order on the UI
 * thread.
 */
package com.appodeal.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Locale;

/** Main-thread posting and network display names. */
public class CommonUtils {

    /**
     * The handler is bound to the main looper, so a runnable posted from any thread runs on the UI
     * thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public static void cancel(Runnable runnable) {
        // Removes every pending post of this same runnable instance; one already running is not
        // stopped.
        handler.removeCallbacks(runnable);
    }

    // "standin" gives "Standin"; no name gives "Unknown".
    public static String statusName(String status) {
        if (TextUtils.isEmpty(status)) {
            return "Unknown";
        }
        // Locale.ENGLISH keeps the capitalisation of the first character the same whatever the
        // device locale is.
        return status.substring(0, 1).toUpperCase(Locale.ENGLISH) + status.substring(1);
    }
}
