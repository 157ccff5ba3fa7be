/*
 * Reads one waterfall item's JSON into fixed fields when constructed. The mutable fields are
 * filled while the unit loads: the RequestResult and the start and finish times. toStats combines
 * both sets into a JSON summary.
 */
package app.ads;

import com.appodeal.ads.RequestResult;

import org.json.JSONException;
import org.json.JSONObject;

/** One waterfall item (ad unit): network, id, eCPM, expiry, and the result of loading it. */
public class AdUnit {

    public final JSONObject json;
    public final String id;
    public final String status;
    public final double ecpm;
    public final boolean precache;
    public final long expTime;
    public final boolean async;
    public final long loadingTimeout;
    public RequestResult requestResult;
    public long startTime;
    public long finishTime;

    public AdUnit(JSONObject json, boolean precache) {
        this.json = json;
        this.precache = precache;
        // A missing field gets the default shown in its optX call, such as 0.0 for ecpm and 0 for
        // exp_time.
        id = json.optString("id", "");
        status = json.optString("status", "");
        ecpm = json.optDouble("ecpm", 0.0);
        expTime = json.optLong("exp_time", 0L);
        async = json.optBoolean("async", false);
        // A unit without loading_timeout gets 20000.
        loadingTimeout = json.optLong("loading_timeout", 20000L);
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public double getEcpm() {
        return ecpm;
    }

    public boolean isPrecache() {
        return precache;
    }

    public long getExpTime() {
        return expTime;
    }

    public RequestResult getRequestResult() {
        return requestResult;
    }

    public void setRequestResult(RequestResult requestResult) {
        this.requestResult = requestResult;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * The "network" key carries the status field. requestResult must be set first, because its
     * name() is read. A JSONException, such as one from a non-finite ecpm, is rethrown as
     * IllegalStateException.
     */
    public JSONObject toStats() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("id", id).put("network", status).put("ecpm", ecpm).put("precache", precache)
                    .put("result", requestResult.name()).put("start", startTime).put("finish", finishTime);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return stats;
    }
}
