package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import app.ads.AdRequest2;
import app.ads.AdRequestParams;

/** The fallback interstitial's controller, made on first use with the fallback handler as its listener. */
public class FallbackConfigValues {

    public static volatile Controller controller;

    public static synchronized Controller getController() {
        if (controller == null) {
            controller = new Controller(Interstitial.getInstance().fallbackHandler);
        }
        return controller;
    }

    public static class Controller extends AdRequestController<ads.FallbackAdObject, ads.FallbackAdRequest, AdRequestParams> {

        public Controller(AdRequestListener<ads.FallbackAdObject, ads.FallbackAdRequest, ?> listener) {
            super(listener, AdType.FallbackInterstitial, null);
        }

        @Override
        public ads.FallbackAdRequest createRequest(AdRequestParams requestParams) {
            return new ads.FallbackAdRequest(requestParams);
        }

        @Override
        public ads.FallbackAdObject createAdObject(ads.FallbackAdRequest adRequest, AdNetwork<?> adNetwork, AdRequest2 adRequest2) {
            return adNetwork.supports(getAdType()) ? new ads.FallbackAdObject(adRequest, adNetwork, adRequest2, this) : null;
        }

        @Override
        public void doLoad(Context context) {
            Interstitial.getInstance().fallbackHandler.load(context, new AdRequestParams(false, false, isDebugEnabled(), false));
        }

        // Shows the ad of the last request; without auto-cache the show suppresses the reload.
        @Override
        public void onShow(Activity activity) {
            ads.FallbackAdRequest request = getLastRequest();
            if (request != null && request.canLoad() && request.getCurrentAd() != null) {
                setShowingRequest(request);
                if (!isCacheEnabled()) {
                    request.setBlocked();
                }
                Appodeal.isShowing = true;
                request.getCurrentAd().show(activity);
            }
        }

        // The answer's session id is the debug key until the next config.
        @Override
        public void onRequestData(JSONObject json) {
            if (json.has("session_id")) {
                setSessionId(json.optString("session_id"));
            }
        }

        @Override
        public String getAdTypeName() {
            return getAdType().getTypeName();
        }
    }
}
