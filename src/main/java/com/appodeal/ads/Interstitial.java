/*
 * Keeps interstitial ad state as a lazily created singleton that pairs a main and a fallback
 * request handler, each using a controller from its own static config class. Load calls go through
 * a handler's load, which either starts a controller request or reports an ad that is already
 * cached. Controller events come back through the listener overrides. Both handlers share the
 * outer loaded flag, so the loaded callback fires once until a show, expiry or reset clears it.
 * Before reporting a load failure or an expiry, a handler checks its counterpart, so a usable ad
 * on the other side suppresses the report.
 */
package com.appodeal.ads;

import android.content.Context;

import com.appodeal.ads.utils.Log;
import com.appodeal.ads.utils.LogConstants;

import app.ads.AdCache;
import app.ads.AdRequestParams;

public class Interstitial {

    /**
     * May stay null; every notifier checks it before calling.
     */
    public InterstitialCallbacks callbacks;
    /**
     * Shared by both handlers: set by the first notifyLoaded, cleared by onShown, reset, and by
     * onExpired when readyToLoad is true.
     */
    public boolean loaded = false;
    /**
     * Read by onShown to gate the automatic reload and by onExpired to decide whether loaded is
     * cleared.
     */
    public boolean readyToLoad = true;

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built object.
     */
    public static volatile Interstitial instance;

    public final RequestHandler<MainAdRequest, ads.MainAdObject, AdRequestParams> mainHandler =
            new RequestHandler<MainAdRequest, ads.MainAdObject, AdRequestParams>() {
                @Override
                public AdRequestController<ads.MainAdObject, MainAdRequest, AdRequestParams> getController() {
                    return ConfigValues.getController();
                }
            };
    public final RequestHandler<ads.FallbackAdRequest, ads.FallbackAdObject, AdRequestParams> fallbackHandler =
            new RequestHandler<ads.FallbackAdRequest, ads.FallbackAdObject, AdRequestParams>() {
                @Override
                public AdRequestController<ads.FallbackAdObject, ads.FallbackAdRequest, AdRequestParams> getController() {
                    return FallbackConfigValues.getController();
                }
            };

    public Interstitial() {
        // Each handler checks the other's state before reporting failures and expirations
        mainHandler.counterpart = fallbackHandler;
        fallbackHandler.counterpart = mainHandler;
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static Interstitial getInstance() {
        if (instance == null) {
            synchronized (Interstitial.class) {
                if (instance == null) {
                    instance = new Interstitial();
                }
            }
        }
        return instance;
    }

    public boolean isReadyToLoad() {
        return readyToLoad;
    }

    public void setReadyToLoad(boolean readyToLoad) {
        this.readyToLoad = readyToLoad;
    }

    /**
     * Clears only the shared flag and reopens both handlers; each handler's own loaded and failed
     * flags keep their values.
     */
    public void reset() {
        loaded = false;
        mainHandler.markReadyToLoad();
        fallbackHandler.markReadyToLoad();
    }

    public void setCallbacks(InterstitialCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Non-static inner class, so each handler reads and writes the enclosing instance's loaded,
     * readyToLoad and callbacks.
     */
    public abstract class RequestHandler<AdRequestType extends AdCache<AdObjectType>,
            AdObjectType extends AdObject,
            RequestParamsType extends AdRequestParams>
            extends AdRequestListener<AdObjectType, AdRequestType, Object> {

        public abstract AdRequestController<AdObjectType, AdRequestType, RequestParamsType> getController();

        /**
         * Set by the Interstitial constructor; the failure, expiry and show paths dereference it.
         */
        public RequestHandler counterpart;
        /**
         * Means a load was started through load(), not that an ad is ready; onShown clears it.
         */
        public boolean loaded = false;
        public boolean readyToLoad = true;
        public boolean failed = false;

        public void markReadyToLoad() {
            this.readyToLoad = true;
        }

        @Override
        public void onLoaded(AdRequestType request, AdObjectType adObject) {
            notifyLoaded(adObject.isPrecache());
        }

        /**
         * Clears failed on every call, but only the first call while the shared flag is false
         * notifies. For example, if main loads and then fallback loads, Appodeal.onAdLoaded and
         * the callback run once.
         */
        public final void notifyLoaded(boolean isPrecache) {
            failed = false;
            if (!Interstitial.this.loaded) {
                Interstitial.this.loaded = true;
                Appodeal.onAdLoaded();
                Log.log("Interstitial", LogConstants.EVENT_NOTIFY_LOADED, String.format("isPrecache: %s", isPrecache), Log.LogLevel.verbose);
                if (Interstitial.this.callbacks != null) {
                    Interstitial.this.callbacks.onInterstitialLoaded(isPrecache);
                }
            }
        }

        @Override
        public void onLoadFailed(AdRequestType request, AdObjectType adObject, LoadingError error) {
            failed = true;
            // If the counterpart has a load in progress that has not failed and its controller is
            // enabled, the failure stays silent. readyToLoad also stays false, so later load()
            // calls do nothing until another path reopens this handler.
            if (counterpart.loaded && !counterpart.failed && !counterpart.getController().isDisabled()) {
                return;
            }
            readyToLoad = true;
            Log.log("Interstitial", LogConstants.EVENT_NOTIFY_LOAD_FAILED, Log.LogLevel.verbose);
            if (Interstitial.this.callbacks != null) {
                Interstitial.this.callbacks.onInterstitialFailedToLoad();
            }
            // When both sides have failed, the counterpart is reopened too, so the next load()
            // retries both.
            if (counterpart.loaded && counterpart.failed) {
                counterpart.readyToLoad = true;
            }
        }

        @Override
        public void onExpired(AdRequestType request, AdObjectType adObject) {
            // With caching on, the handler reopens itself and requests a replacement ad right
            // away.
            if (getController().isCacheEnabled()) {
                markReadyToLoad();
                getController().loadAdsByContext(Appodeal.context);
            }

            // If the counterpart still holds a loaded ad and has no fallback pending, an ad
            // remains showable, so the expiry is not reported.
            AdCache fallbackRequest = counterpart.getController().getLastRequest();
            if (fallbackRequest != null && fallbackRequest.hasLoadedAd() &&
                    !counterpart.getController().isFallbackPending()) {
                return;
            }

            Log.log("Interstitial", LogConstants.EVENT_NOTIFY_EXPIRED, Log.LogLevel.verbose);
            if (Interstitial.this.callbacks != null) {
                Interstitial.this.callbacks.onInterstitialExpired();
            }
            // The shared flag is cleared only when the singleton is ready to load; otherwise it
            // stays true after the expiry.
            if (Interstitial.this.readyToLoad) {
                Interstitial.this.loaded = false;
            }
        }

        @Override
        public void onShowFailed(AdRequestType request, AdObjectType adObject, Object params, LoadingError error) {
            // Unlike onLoadFailed, the show-failed callback always fires; only the reopening of
            // this handler is gated on the counterpart.
            failed = true;
            Log.log("Interstitial", LogConstants.EVENT_NOTIFY_SHOW_FAILED, Log.LogLevel.verbose);
            if (Interstitial.this.callbacks != null) {
                Interstitial.this.callbacks.onInterstitialShowFailed();
            }

            if (counterpart.loaded && !counterpart.failed && !counterpart.getController().isDisabled()) {
                return;
            }
            readyToLoad = true;
            if (counterpart.loaded && counterpart.failed) {
                counterpart.readyToLoad = true;
            }
        }

        @Override
        public void onShown(AdRequestType request, AdObjectType adObject, Object params) {
            Log.log("Interstitial", LogConstants.EVENT_NOTIFY_SHOWN, Log.LogLevel.verbose);
            if (Interstitial.this.callbacks != null) {
                Interstitial.this.callbacks.onInterstitialShown();
            }
            // A shown ad is used up, so the shared flag and all of this handler's flags go back to
            // their starting values.
            Interstitial.this.loaded = false;
            readyToLoad = true;
            loaded = false;
            failed = false;

            // A failed counterpart is reopened. Otherwise, if Appodeal reports the counterpart's
            // ad type as loaded, notifyLoaded announces it again, because the shared flag was just
            // cleared.
            if (counterpart.loaded && counterpart.failed) {
                counterpart.readyToLoad = true;
            } else if (Appodeal.isLoaded(counterpart.getController().getAdType().getCode())) {
                counterpart.notifyLoaded(Appodeal.isPrecache(counterpart.getController().getAdType().getCode()));
            }
            // The reload after a show is skipped when the request suppresses it, when the
            // singleton is not ready to load, or while a request is still running.
            if (request != null && !request.isBlocked() && Interstitial.getInstance().isReadyToLoad()) {
                AdCache lastRequest = getController().getLastRequest();
                if (lastRequest == null || lastRequest.isDone()) {
                    getController().loadAdsByContext(Appodeal.context);
                }
            }
        }

        /**
         * Closing and clicking only log and forward to the callbacks; they change no flags.
         */
        @Override
        public void onClosed(AdRequestType request, AdObjectType adObject) {
            Log.log("Interstitial", LogConstants.EVENT_NOTIFY_CLOSED, Log.LogLevel.verbose);
            if (Interstitial.this.callbacks != null) {
                Interstitial.this.callbacks.onInterstitialClosed();
            }
        }

        // Starts a request unless an ad is already loaded or a request is still running
        public void load(Context activity, RequestParamsType params) {
            // A forced request skips every flag check and leaves readyToLoad, loaded and failed
            // unchanged.
            if (params.isForced()) {
                getController().load(activity, params);
                return;
            }
            boolean shouldLoad = false;
            // After the first call readyToLoad is false, so repeated calls do nothing until a
            // failure, a show or a reset reopens the handler.
            if (readyToLoad) {
                readyToLoad = false;
                loaded = true;
                failed = false;
                AdCache lastRequest = getController().getLastRequest();
                // With no previous request the load starts. If the last request is still running
                // and no fallback is pending, no second request is made.
                shouldLoad = lastRequest == null || lastRequest.isDone() || getController().isFallbackPending();
                // A cached ad with no fallback pending is reported through notifyLoaded instead of
                // a new request.
                if (lastRequest != null && lastRequest.hasLoadedAd() && !getController().isFallbackPending()) {
                    shouldLoad = false;
                    notifyLoaded(lastRequest.getCurrentAd().isPrecache());
                }
            }
            if (shouldLoad) {
                getController().load(activity, params);
            }
        }

        @Override
        public void onClicked(AdRequestType request, AdObjectType adObject, Object params) {
            Log.log("Interstitial", LogConstants.EVENT_NOTIFY_CLICKED, Log.LogLevel.verbose);
            if (Interstitial.this.callbacks != null) {
                Interstitial.this.callbacks.onInterstitialClicked();
            }
        }

    }
}
