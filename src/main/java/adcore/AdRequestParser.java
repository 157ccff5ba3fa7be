package adcore;

import org.json.JSONObject;

import app.ads.AdRequest2;

/** Turns a waterfall item into an ad unit. */
public class AdRequestParser {

    public static AdRequest2 parse(JSONObject json, boolean isPrecache) {
        return new AdRequest2(json, isPrecache);
    }
}
