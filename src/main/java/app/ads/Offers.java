/*
 * Holds the two offer lists of one waterfall: the regular offers and the precache offers.
 */
package app.ads;

import org.json.JSONObject;

import java.util.List;

/** The offers of one waterfall: regular ones and precache ones. */
public class Offers {

    public final List<JSONObject> loadedOffers;
    public final List<JSONObject> cachedOffers;

    public Offers(List<JSONObject> loadedOffers, List<JSONObject> cachedOffers) {
        this.loadedOffers = loadedOffers;
        this.cachedOffers = cachedOffers;
    }

    public List<JSONObject> getLoadedOffers() {
        return loadedOffers;
    }

    public List<JSONObject> getCachedOffers() {
        return cachedOffers;
    }
}
