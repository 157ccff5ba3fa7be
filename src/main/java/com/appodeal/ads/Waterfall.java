/*
 * Keeps a server answer's waterfall and rebuilds its offers on demand. Data holds the raw JSON and
 * the ad type, records the request that uses it, and splits the "ads" array into offers to load
 * and offers for precache each time getOffers() is called.
 */
package com.appodeal.ads;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdCache;
import app.ads.Offers;

/** The waterfall of a server answer, kept so later requests can reuse it. */
public class Waterfall {

    public interface Listener {
        void setRequest(AdCache<?> request);

        Offers getOffers();
    }

    public static class Data implements Listener {
        public final JSONObject json;
        public final AdType adType;
        /**
         * The field stays null until setRequest is called.
         */
        public AdCache<?> request;

        public Data(JSONObject json, AdType adType) {
            this.json = json;
            this.adType = adType;
        }

        @Override
        public void setRequest(AdCache<?> request) {
            this.request = request;
        }

        // A fresh copy each time: a request may take offers out of its own lists.
        @Override
        public Offers getOffers() {
            List<JSONObject> loaded = new ArrayList<>();
            List<JSONObject> cached = new ArrayList<>();
            JSONArray ads = json.optJSONArray("ads");
            // A missing "ads" array gives two empty lists and not null.
            for (int i = 0; ads != null && i < ads.length(); i++) {
                JSONObject item = ads.optJSONObject(i);
                // Entries that are not JSON objects are skipped. For example, [{"precache":true},
                // {}, 5] gives one cached offer and one offer to load.
                if (item != null) {
                    (item.optBoolean("precache") ? cached : loaded).add(item);
                }
            }
            return new Offers(loaded, cached);
        }
    }
}
