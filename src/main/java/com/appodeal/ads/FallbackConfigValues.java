/*
 * Mirrors the main interstitial controller for the fallback interstitial. It uses its own lazy
 * singleton, the type AdType.FallbackInterstitial, fallback requests and fallback ad objects, and
 * it loads through the interstitial's fallback handler. The two controllers never share state;
 * each one passes its own handler to the request flow.
 */
package com.appodeal.ads;

import android.content.Context;

import app.ads.AdUnit;
import app.ads.AdRequestParams;

/** The fallback interstitial's controller, made on first use with the fallback handler as its listener. */
public class FallbackConfigValues {

    public static volatile Controller controller;

    /**
     * Double creation is prevented by synchronizing on the class; the volatile field makes the
     * finished instance visible to all threads.
     */
    public static synchronized Controller getController() {
        if (controller == null) {
            controller = new Controller(Interstitial.getInstance().fallbackHandler);
        }
        return controller;
    }

    public static class Controller extends InterstitialController<ads.FallbackAdObject, ads.FallbackAdRequest> {

        public Controller(AdRequestListener<ads.FallbackAdObject, ads.FallbackAdRequest, ?> listener) {
            super(listener, AdType.FallbackInterstitial);
        }

        @Override
        public ads.FallbackAdRequest createRequest(AdRequestParams requestParams) {
            return new ads.FallbackAdRequest(requestParams);
        }

        @Override
        public ads.FallbackAdObject createAdObject(ads.FallbackAdRequest adRequest, AdNetwork<?> adNetwork, AdUnit adUnit) {
            // A network that does not support the fallback type yields null in place of an ad
            // object.
            return adNetwork.supports(getAdType()) ? new ads.FallbackAdObject(adRequest, adNetwork, adUnit, this) : null;
        }

        @Override
        public void doLoad(Context context) {
            // Sends the load through the fallback handler with fixed parameters; only the debug
            // flag comes from this controller.
            Interstitial.getInstance().fallbackHandler.load(context, new AdRequestParams(false, false, isDebugEnabled(), false));
        }
    }
}
