/*
 * Parses one ad config from JSON into a name and an object of price floors keyed by ad type name.
 * isAllowed compares an eCPM with the floor for a type.
 */
package settings;

import android.content.Context;

import com.appodeal.ads.AdType;

import org.json.JSONObject;

/**
 * An ad config from the server ("config": name and per-type "price_floor"); it is also the price
 * rule an indexed ad must pass.
 */
public class AdConfig {

    public final String name;
    public final JSONObject priceFloors;

    public AdConfig(JSONObject json) {
        // A config without "name" is called "default", the same name getName gives for a null
        // config.
        name = json.optString("name", "default");
        JSONObject floors = json.optJSONObject("price_floor");
        // A missing "price_floor", or one that is not an object, becomes an empty object, so every
        // type passes.
        priceFloors = floors != null ? floors : new JSONObject();
    }

    /**
     * Treats a null config as the default one when only a name is needed.
     */
    public static String getName(AdConfig adConfig) {
        return adConfig == null ? "default" : adConfig.name;
    }

    // An eCPM at or above the type's floor passes; a type without a floor passes everything.
    public boolean isAllowed(Context context, AdType adType, double ecpm) {
        return ecpm >= priceFloors.optDouble(adType.getTypeName(), 0.0);
    }
}
