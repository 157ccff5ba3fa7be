/*
 * Fetches ads from the ad server and turns its answer into an AdResponse. fetch returns an
 * unstarted BackgroundTask, and on the worker thread it reads the stored profig response for the
 * server address, posts a JSON body describing the request, and parses the reply. Every failure
 * becomes an IllegalStateException, which reaches the task's onError handler on the main thread.
 */
package ads;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import startup.AppState;

/**
 * Asks the ad server (its address is in the stored profig response) for ads and parses its answer.
 */
public final class AdFetcher {

    private final Context context;

    public AdFetcher(Context context) {
        // Keeps the application context, so a passed Activity is not held by the fetcher.
        this.context = context.getApplicationContext();
    }

    public BackgroundTask<AdResponse> fetch(com.ogury.ed.internal.rG40gY1L0bA adType, AppState appState,
                                            String placementId, AdRequest adRequest) {
        return BackgroundTask.companion.fromCallable(() -> {
            try {
                // A null result means no profig response is stored, and the fetch then fails
                // before any network call.
                ProfigFullResponse profig = com.ogury.ed.internal.KcllDTuyEBogFwIdUlxQHrRw.u6LLhMQxuL3QNgyU6SLaR5Ut03HZ(context);
                if (profig == null)
                    throw new IOException("no profig response stored");
                JSONObject body = new JSONObject()
                        .put("type", adType.name().toLowerCase(Locale.ROOT))
                        .put("placement", placementId)
                        .put("asset_key", appState.getAssetKey())
                        .put("package", context.getPackageName());
                // An empty ads_url in the profig makes new URL throw MalformedURLException, an
                // IOException, so it fails the fetch like a network error.
                return parse(post(profig.getAdsUrl(), body.toString()));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("ad fetch failed", e);
            }
        });
    }

    /**
     * Reads the "ads" array of the answer; a missing array gives an empty response. Each item
     * needs a "key", or getString throws and the whole parse fails. "content" defaults to an empty
     * string. "ttl" is in seconds and defaults to 3600, so an ad without one expires at now +
     * 3,600,000 ms on the elapsedRealtime clock.
     */
    static AdResponse parse(String text) throws JSONException {
        JSONArray array = new JSONObject(text).optJSONArray("ads");
        List<Ad> ads = new ArrayList<>();
        long now = SystemClock.elapsedRealtime();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject ad = array.getJSONObject(i);
            ads.add(new Ad(ad.getString("key"), ad.optString("content", ""), now + ad.optLong("ttl", 3600) * 1000));
        }
        return new AdResponse(ads);
    }

    /**
     * Sends the body as UTF-8 JSON and returns the reply text. Any status other than 200 is turned
     * into an IOException carrying that code, and the connection is always disconnected in the
     * finally block.
     */
    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("ad server answered " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
