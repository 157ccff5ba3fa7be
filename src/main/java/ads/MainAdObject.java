/*
 * Marks an ad of the main interstitial. All construction goes to AdObject, and it overrides
 * getAdType only, which reports Interstitial.
 */
package ads;

import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdObject;
import com.appodeal.ads.AdRequestController;
import com.appodeal.ads.AdType;

import app.ads.AdCache;
import app.ads.AdUnit;

/** An ad of the main interstitial. */
public class MainAdObject extends AdObject {

    public MainAdObject(AdCache<?> request, AdNetwork<?> network, AdUnit adUnit, AdRequestController<?, ?, ?> controller) {
        super(request, network, adUnit, controller);
    }

    @Override
    public AdType getAdType() {
        return AdType.Interstitial;
    }
}
