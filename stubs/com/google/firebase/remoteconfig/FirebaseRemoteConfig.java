/*
 * Stand-in for Firebase Remote Config (not served): fetchAndActivate reads the values from the
 * JSON object in setting "remoteconfig.json", or in the file that setting "remoteconfig.file"
 * names; an unreadable source fails the fetch. No setting gives no values.
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.Settings;

public class FirebaseRemoteConfig {

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private JSONObject values = new JSONObject();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        try {
            String json = Settings.get("remoteconfig.json", null);
            String file = Settings.get("remoteconfig.file", null);
            // The minimum fetch interval is only logged here; fetches are never throttled.
            if (json == null && file != null) {
                json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            }
            values = json == null ? new JSONObject() : new JSONObject(json);
            Log.d("RemoteConfig", "fetched " + values.length() + " values, minimum interval "
                    + (settings == null ? 0 : settings.getMinimumFetchIntervalInSeconds()));
            // Always reports true; Firebase gives false when the fetched values were already
            // active.
            return Tasks.forResult(true);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        final Object value = values.opt(key);
        return new FirebaseRemoteConfigValue() {
            @Override
            public long asLong() {
                // A missing key makes this throw NumberFormatException here, whereas Firebase
                // gives 0 for a static value.
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(asString().trim());
            }

            @Override
            public String asString() {
                return value == null ? "" : value.toString();
            }

            @Override
            public int getSource() {
                return value == null ? VALUE_SOURCE_STATIC : VALUE_SOURCE_REMOTE;
            }
        };
    }
}
