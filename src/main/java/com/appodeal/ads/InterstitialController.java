/*
 * Holds the show and configuration logic shared by the main and the fallback interstitial
 * controllers. Showing always works on the last request the base class tracks, and the session id
 * comes from each server answer.
 */
package com.appodeal.ads;

import android.app.Activity;

import org.json.JSONObject;

import app.ads.AdCache;
import app.ads.AdRequestParams;

/** What the main and the fallback interstitial controllers share. */
public abstract class InterstitialController<AdObjectType extends AdObject, AdRequestType extends AdCache<AdObjectType>>
        extends AdRequestController<AdObjectType, AdRequestType, AdRequestParams> {

    public InterstitialController(AdRequestListener<AdObjectType, AdRequestType, ?> listener, AdType adType) {
        super(listener, adType, null);
    }

    // Shows the ad of the last request; without auto-cache the show suppresses the reload.
    @Override
    public void onShow(Activity activity) {
        AdRequestType request = getLastRequest();
        // A missing request, an unloaded request or a null current ad makes the show do nothing,
        // and no callback is sent.
        if (request != null && request.hasLoadedAd() && request.getCurrentAd() != null) {
            setShowingRequest(request);
            if (!isCacheEnabled()) {
                // Blocking the shown request is what prevents the reload when auto-cache is off.
                request.setBlocked();
            }
            // The global showing flag is set before show() is called, so it is already true while
            // the ad opens.
            Appodeal.isShowing = true;
            request.getCurrentAd().show(activity);
        }
    }

    // The answer's session id is the debug key until the next config.
    @Override
    public void onRequestData(JSONObject json) {
        // An answer without the key keeps the session id that was set before.
        if (json.has("session_id")) {
            setSessionId(json.optString("session_id"));
        }
    }

    @Override
    public String getAdTypeName() {
        return getAdType().getTypeName();
    }
}
