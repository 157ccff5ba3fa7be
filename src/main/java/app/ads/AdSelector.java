/*
 * Picks, among a given ad and a cache's ready ads, the one with the highest eCPM, and keeps it in
 * selectedAd until reset.
 */
package app.ads;

import com.appodeal.ads.AdObject;

/** Picks, among a given ad and a cache's ready ads, the one with the highest eCPM. */
public abstract class AdSelector<AdObjectType extends AdObject> {

    public AdObjectType selectedAd;

    public void select(AdCache<AdObjectType> cache, AdObjectType ad) {
        AdObjectType best = ad;
        for (AdObjectType ready : cache.getReadyAds()) {
            // A strict > keeps the earlier ad on a tie. Example: given an ad at 2.0 and ready ads
            // at 2.0 and 3.5, the 3.5 one wins. A null given ad is replaced by the first ready ad.
            if (best == null || ready.getEcpm() > best.getEcpm()) {
                best = ready;
            }
        }
        // With no given ad and no ready ads, selectedAd becomes null.
        selectedAd = best;
    }

    public AdObjectType getSelectedAd() {
        return selectedAd;
    }

    public void reset() {
        selectedAd = null;
    }
}
