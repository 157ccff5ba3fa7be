/*
 * Caches the segment parsed from the last stored server answer. Each answer's config is handed to
 * ConfigHolder, and registered listeners are told about a change. load compares the stored text
 * with the last text it applied, so calling it repeatedly costs only a preferences read until the
 * answer changes.
 */
package settings;

import android.content.Context;

import com.appodeal.ads.AdType;
import com.appodeal.ads.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adcore.RequestUtils;

/** The user segment and ad config that the last server answers left (see RequestUtils.saveResponse). */
public class ConfigManager {

    /**
     * Called after a new answer has been applied, once segments holds the new segment.
     */
    public interface Listener {
        void onUpdate();
    }

    /** A segment: "id", the type names it "disabled", and per-type "ratio" (1 when absent). */
    public static class Segment {
        public final JSONObject json;

        public Segment(JSONObject json) {
            this.json = json;
        }

        public boolean isDisabled(AdType adType) {
            JSONArray disabled = json.optJSONArray("disabled");
            // A missing or non-array "disabled" means no type is disabled; otherwise each entry is
            // compared with the type name as a string.
            for (int i = 0; disabled != null && i < disabled.length(); i++) {
                if (adType.getTypeName().equals(disabled.optString(i))) {
                    return true;
                }
            }
            return false;
        }

        public double getRatio(AdType adType) {
            JSONObject ratio = json.optJSONObject("ratio");
            // A missing "ratio" object or a missing type both give 1.0; {"ratio":{T:0.5}} gives
            // 0.5 for type T.
            return ratio != null ? ratio.optDouble(adType.getTypeName(), 1.0) : 1.0;
        }
    }

    /**
     * Wraps a single segment, and toJson hands back the same JSON object the segment reads from.
     */
    public static class Segments {
        public final Segment segment;

        public Segments(JSONObject json) {
            segment = new Segment(json);
        }

        public Segment getSegment() {
            return segment;
        }

        public JSONObject toJson() {
            return segment.json;
        }
    }

    /**
     * Copy-on-write, so a listener can add another listener during onUpdate without the loop
     * failing; the new one is not called in that round.
     */
    public static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    public static Segments segments = new Segments(new JSONObject());
    /**
     * Starts as "{}", so when no answer is stored the first load returns at once and the empty
     * segment stays.
     */
    public static String loaded = "{}";

    public static Segments getSegments() {
        return segments;
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    // Reads the stored answer; only a change replaces the segment and config and tells the listeners.
    public static void load(Context context) {
        // With nothing stored, "{}" is read, which matches the initial value of loaded.
        String stored = context.getSharedPreferences(RequestUtils.PREFS, Context.MODE_PRIVATE).getString(RequestUtils.KEY_RESPONSE, "{}");
        // Compares whole strings, so a stored answer that changes only in formatting is still
        // treated as new.
        if (stored.equals(loaded)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            JSONObject segment = json.optJSONObject("segment");
            // A missing or non-object "segment" resets to an empty segment, with nothing disabled
            // and every ratio 1.
            segments = new Segments(segment != null ? segment : new JSONObject());
            if (json.has("config")) {
                // Only an answer that has "config" changes the ad config; without it, the config
                // set earlier stays.
                ConfigHolder.onConfigLoaded(new AdConfig(json.getJSONObject("config")));
            }
            // Recorded only after parsing succeeds, so unparsable text is tried again on the next
            // load instead of being skipped.
            loaded = stored;
            for (Listener listener : listeners) {
                listener.onUpdate();
            }
        } catch (JSONException e) {
            Log.log(e);
        }
    }
}
