/*
 * Parses the profig answer into whether ads are enabled and the URL to fetch them from.
 */
package ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profig server's answer: whether ads are on, and where to fetch them.
 */
public final class ProfigFullResponse {

    private final boolean enabled;
    private final String adsUrl;

    public ProfigFullResponse(boolean enabled, String adsUrl) {
        this.enabled = enabled;
        this.adsUrl = adsUrl;
    }

    public static ProfigFullResponse fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // A missing "enabled" field throws JSONException. A missing "ads_url" field gives an empty
        // string.
        return new ProfigFullResponse(json.getBoolean("enabled"), json.optString("ads_url", ""));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAdsUrl() {
        return adsUrl;
    }
}
