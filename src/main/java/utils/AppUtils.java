/*
 * Static helpers: building the server URL and ping call, the privacy URL, a connectivity check,
 * and a shallow JSON merge.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The app's server requests, the privacy link, connectivity and JSON merging. */
public class AppUtils {

    /** The app's server; the system property "app.server" points it elsewhere. */
    public static String getServerUrl() {
        // Read on every call, so changing the property redirects later requests without a restart.
        return System.getProperty("app.server", "http://127.0.0.1:8089");
    }

    /** The connectivity request the start-up chain sends before it shows the app. */
    public static Call buildRequest(Context context) {
        // Builds the call on a new client and does not run it; the caller decides whether to
        // execute or enqueue it.
        Request request = new Request.Builder().url(getServerUrl() + "/ping?pkg=" + context.getPackageName()).build();
        return new OkHttpClient().newCall(request);
    }

    public static String getPrivacyUrl(Context context) {
        return getServerUrl() + "/privacy?pkg=" + context.getPackageName();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the service is missing or there is no active network, and false for a network
        // that exists but is not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A copy of base with every key of override put over it. */
    public static JSONObject mergeJson(JSONObject base, JSONObject override) throws JSONException {
        // Copies base by serialising and parsing it again, so base itself is never changed.
        JSONObject merged = new JSONObject(base.toString());
        for (Iterator<String> keys = override.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The merge is shallow: merging base {"a":1,"b":{"x":1}} with override {"b":{"y":2}}
            // gives {"a":1,"b":{"y":2}}, because a nested object is replaced whole.
            merged.put(key, override.get(key));
        }
        return merged;
    }
}
