/*
 * Posts one ad request and delivers the outcome. create builds the JSON body from the request, its
 * params and the controller, then adds type, app key and consent. execute reads the server
 * address, runs send on a new thread, and posts the result back through CommonUtils.post. The
 * callback is read only when the result is delivered.
 */
package com.appodeal.ads;

import android.content.Context;

import com.appodeal.ads.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import adcore.ResponseCallback;
import app.ads.AdCache;
import app.ads.AdRequestParams;

/**
 * Sends one ad request to the ad server and hands its JSON answer to the callback on the main
 * thread. The server's address is the setting "appodeal.server" (host:port on this machine).
 */
public class AdLoader {

    public static final String DEFAULT_SERVER = "127.0.0.1:8765";

    public final Context context;
    public final String typeName;
    public final JSONObject body;
    /**
     * Not final, so setCallback can replace it. A callback set after execute but before delivery
     * still receives the result.
     */
    public ResponseCallback callback;

    public AdLoader(Context context, String typeName, JSONObject body) {
        this.context = context;
        this.typeName = typeName;
        this.body = body;
    }

    public static AdLoader create(Context context, AdRequestController<?, ?, ?> controller, AdCache<?> request, AdRequestParams params) {
        JSONObject body = new JSONObject();
        try {
            // put throws only for a null key or a non-finite number, so a failure here is a
            // programming error and is rethrown unchecked.
            body.put("main_id", request.mainId)
                    .put("request_id", request.getSessionId())
                    .put("debug", params.isDebugEnabled())
                    .put("precache", params.canCache())
                    .put("config", settings.AdConfig.getName(controller.adConfig))
                    .put("segment", request.getServerData());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return create(context, controller.getAdTypeName(), body);
    }

    public static AdLoader create(Context context, String typeName, JSONObject body) {
        try {
            // This modifies the caller's JSONObject itself, so the caller's body gains these keys
            // as well.
            body.put("type", typeName).put("app_key", Appodeal.appKey).put("consent", Appodeal.consent);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new AdLoader(context, typeName, body);
    }

    public AdLoader setCallback(ResponseCallback callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        // The address is read on the calling thread when execute runs; changing the setting later
        // does not affect a request already started.
        final String address = standin.Settings.get("appodeal.server", DEFAULT_SERVER);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                LoadingError error = null;
                try {
                    answer = send(address);
                } catch (IOException e) {
                    Log.log(e);
                    // Only an IOException sets an error. A JSON parse failure leaves both answer
                    // and error null, so the callback receives onResponse(null), not onError.
                    error = LoadingError.ConnectionError;
                } catch (JSONException e) {
                    Log.log(e);
                }
                final JSONObject json = answer;
                final LoadingError failure = error;
                CommonUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no callback set at delivery time, the result is dropped.
                        if (callback == null) {
                            return;
                        }
                        if (failure != null) {
                            callback.onError(failure);
                        } else {
                            // An answer that is not JSON comes as null, which the callback
                            // reports as a request error.
                            callback.onResponse(json);
                        }
                    }
                });
            }
        }, "ad-request-" + typeName).start();
    }

    public JSONObject send(String address) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + "/" + typeName).openConnection();
        try {
            // A connect or read timeout surfaces as an IOException, which execute turns into
            // ConnectionError.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 returns null, so it reaches the callback as
            // onResponse(null), not as ConnectionError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream; with a non-empty buffer it never
                // returns 0, so the loop ends exactly at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // The whole body is decoded at once; an empty or non-JSON body makes JSONObject throw
            // JSONException.
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // Runs on every path, including the null return and thrown exceptions, so the
            // connection is always released.
            connection.disconnect();
        }
    }
}
