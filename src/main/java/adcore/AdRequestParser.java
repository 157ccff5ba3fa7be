/*
 * Builds an AdUnit from a waterfall item's JSON and the precache flag by handing both to the
 * AdUnit constructor, which reads every field.
 */
package adcore;

import org.json.JSONObject;

import app.ads.AdUnit;

/** Turns a waterfall item into an ad unit. */
public class AdRequestParser {

    public static AdUnit parse(JSONObject json, boolean isPrecache) {
        return new AdUnit(json, isPrecache);
    }
}
