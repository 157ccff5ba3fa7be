/*
 * Writes native ad failures to the Android error log under the tag "Ads".
 */
package ads.nativead;

import android.util.Log;

/**
 * Log of the native ad part.
 */
public final class AdLog {

    private static final String TAG = "Ads";

    private AdLog() {
    }

    public static void logFailure(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
