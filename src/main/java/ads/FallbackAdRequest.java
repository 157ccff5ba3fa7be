/*
 * Represents a request for the fallback interstitial. It is an AdCache of FallbackAdObject built
 * from AdRequestParams, and its type is FallbackInterstitial.
 */
package ads;

import com.appodeal.ads.AdType;

import app.ads.AdCache;
import app.ads.AdRequestParams;

/** A request of the fallback interstitial. */
public class FallbackAdRequest extends AdCache<FallbackAdObject> {

    public FallbackAdRequest(AdRequestParams adRequestParams) {
        super(adRequestParams);
    }

    @Override
    public AdType getAdType() {
        return AdType.FallbackInterstitial;
    }
}
