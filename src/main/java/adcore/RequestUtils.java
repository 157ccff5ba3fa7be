/*
 * Decides whether a cached waterfall is too old to reuse. It also merges the "segment" and
 * "config" parts of each server answer into one JSON string in the "appodeal" preferences, so the
 * last known value of each part survives answers that lack it.
 */
package adcore;

import android.content.Context;
import android.content.SharedPreferences;

import com.appodeal.ads.Appodeal;

import org.json.JSONException;
import org.json.JSONObject;

/** Waterfall expiry, and the last server answer kept for ConfigManager. */
public class RequestUtils {

    public static final String PREFS = "appodeal";
    /**
     * Preference key under which the merged answer is stored as a JSON string; an absent entry
     * reads as an empty object.
     */
    public static final String KEY_RESPONSE = "response";

    // A waterfall without a timeout (seconds) is never reused.
    public static boolean isExpired(long requestTime, Integer timeoutSeconds) {
        // requestTime is in System.currentTimeMillis() milliseconds. The 1000L keeps the product a
        // long, so a large timeout cannot overflow int. Example: a 30-second timeout with a
        // request 40,000 ms old gives 40000 > 30000, so it is expired.
        return timeoutSeconds == null || System.currentTimeMillis() - requestTime > timeoutSeconds * 1000L;
    }

    // Keeps the answer's "segment" and "config"; an answer without one leaves the stored one.
    public static void saveResponse(JSONObject json) throws JSONException {
        // Without a context there is nowhere to store the answer, so the call does nothing.
        Context context = Appodeal.context;
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject saved = new JSONObject(prefs.getString(KEY_RESPONSE, "{}"));
        // Only these two keys are copied; any other key in the answer is ignored.
        for (String key : new String[]{"segment", "config"}) {
            if (json.has(key)) {
                saved.put(key, json.get(key));
            }
        }
        prefs.edit().putString(KEY_RESPONSE, saved.toString()).apply();
    }
}
