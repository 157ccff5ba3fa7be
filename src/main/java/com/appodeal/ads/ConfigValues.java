/*
 * Holds the main interstitial's controller as a process-wide lazy singleton. The controller builds
 * main requests and ad objects, and it sends loads back through the interstitial's main handler,
 * the same object it was given as its listener. The controller is only created when getInstance()
 * of Interstitial is first reached.
 */
package com.appodeal.ads;

import android.content.Context;

import app.ads.AdUnit;
import app.ads.AdRequestParams;

/** The main interstitial's controller, made on first use with the main handler as its listener. */
public class ConfigValues {

    public static volatile Controller controller;

    /**
     * The method is synchronized, so two threads racing here still get one controller; the field
     * is volatile, so later reads see it fully built.
     */
    public static synchronized Controller getController() {
        if (controller == null) {
            controller = new Controller(Interstitial.getInstance().mainHandler);
        }
        return controller;
    }

    public static class Controller extends InterstitialController<ads.MainAdObject, MainAdRequest> {

        public Controller(AdRequestListener<ads.MainAdObject, MainAdRequest, ?> listener) {
            super(listener, AdType.Interstitial);
        }

        @Override
        public MainAdRequest createRequest(AdRequestParams requestParams) {
            return new MainAdRequest(requestParams);
        }

        @Override
        public ads.MainAdObject createAdObject(MainAdRequest adRequest, AdNetwork<?> adNetwork, AdUnit adUnit) {
            // Returns null when the network cannot serve this ad type, so that network yields no
            // ad object for the request.
            return adNetwork.supports(getAdType()) ? new ads.MainAdObject(adRequest, adNetwork, adUnit, this) : null;
        }

        @Override
        public void doLoad(Context context) {
            // The load goes through the main handler and not through this controller; the only
            // request parameter that varies is the controller's debug flag.
            Interstitial.getInstance().mainHandler.load(context, new AdRequestParams(false, false, isDebugEnabled(), false));
        }
    }
}
