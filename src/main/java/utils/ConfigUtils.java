/*
 * Reads Firebase Remote Config values with caller-supplied fallbacks, and fetches the app status
 * from the app's server on a background thread. Failures are turned into default values and are
 * not raised.
 */
package utils;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import org.json.JSONObject;

import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import status.AppStatus;

/** Remote-config reads with defaults, and the app status fetch. */
public class ConfigUtils {

    /** The value of key, or defaultValue when the remote config does not hold it. */
    public static Long getLong(FirebaseRemoteConfig remoteConfig, String key, Long defaultValue) {
        FirebaseRemoteConfigValue value = remoteConfig.getValue(key);
        // A static source means neither a remote nor an in-app default value exists, so the
        // caller's fallback applies; any other source is converted with asLong.
        return value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? defaultValue : Long.valueOf(value.asLong());
    }

    public static String getString(FirebaseRemoteConfig remoteConfig, String key, String defaultValue) {
        FirebaseRemoteConfigValue value = remoteConfig.getValue(key);
        // Same rule as getLong, for strings.
        return value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? defaultValue : value.asString();
    }

    /**
     * Fetches the app status from the status server in the background. Without an answer the app
     * runs in safe mode: the back button shown and no country (empty).
     */
    public static Task<AppStatus> fetch(Context context, boolean appsPrivacy) {
        String url = AppUtils.getServerUrl() + "/status?pkg=" + context.getPackageName() + "&privacy=" + appsPrivacy;
        // Each fetch creates its own single-thread executor to run the request.
        return Tasks.call(Executors.newSingleThreadExecutor(), () -> {
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                // A missing "showBackButton" counts as true and a missing "url" as empty, the same
                // as a failed request.
                JSONObject json = new JSONObject(response.body().string());
                return new AppStatus(json.optBoolean("showBackButton", true), json.optString("url", ""));
            } catch (Exception e) {
                // Any exception, whether from the network, a null body or JSON that cannot be
                // parsed, ends in the same fallback status, so the task does not fail for these.
                return new AppStatus(true, "");
            }
        });
    }
}
