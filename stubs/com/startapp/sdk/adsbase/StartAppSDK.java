/* Stand-in for the StartApp SDK entry (an ad SDK): initialization with the app ID, return ads and consent. */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    static String appId;

    public static void init(Context context, String appId, boolean returnAdsEnabled) {
        StartAppSDK.appId = appId;
        Log.i("StartApp", "initialized with app ID " + appId + ", return ads " + returnAdsEnabled);
    }

    public static void enableReturnAds(boolean enabled) {
        Log.i("StartApp", "return ads " + enabled);
    }

    /**
     * Consent is only logged here, whereas StartApp records it for its ad requests.
     */
    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
        Log.i("StartApp", "consent " + consentType + " " + enabled + " at " + timestamp);
    }

    /** Whether an ad request can fill: the SDK must be initialized and the network must have an ad. */
    public static boolean fills() {
        return appId != null && standin.AdPlaceholder.fills("startapp");
    }
}
