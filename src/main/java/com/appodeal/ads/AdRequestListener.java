/*
 * Base for controller listeners that holds the waterfall-walking logic. onAdFailed and onLoadError
 * record an item's error and call loadNext, which picks the next item by index or restarts from 0.
 * Once nothing is still loading, loadNext ends the request through onLoadSkipped or
 * onRequestFailed. finish marks the request done and stops its loading. The entry points first
 * check isReset and isDone, so reports arriving after a reset or after the end change nothing.
 * setController must be called before any event, because every path uses controller.
 */
package com.appodeal.ads;

import app.ads.AdCache;
import app.ads.AdUnit;

/**
 * What a controller reports to about its requests. It keeps each request's state, walks the
 * waterfall on to the next item after a failure, and hands outcomes to its subclass (a handler).
 */
public abstract class AdRequestListener<AdObjectType extends AdObject, AdRequestType extends AdCache<AdObjectType>, ShowParamsType> {

    public AdRequestController<AdObjectType, AdRequestType, ?> controller;

    public void setController(AdRequestController<AdObjectType, AdRequestType, ?> controller) {
        this.controller = controller;
    }

    public abstract void onLoaded(AdRequestType request, AdObjectType adObject);

    public abstract void onLoadFailed(AdRequestType request, AdObjectType adObject, LoadingError error);

    public abstract void onExpired(AdRequestType request, AdObjectType adObject);

    public abstract void onShown(AdRequestType request, AdObjectType adObject, ShowParamsType params);

    public abstract void onShowFailed(AdRequestType request, AdObjectType adObject, ShowParamsType params, LoadingError error);

    public abstract void onClicked(AdRequestType request, AdObjectType adObject, ShowParamsType params);

    public abstract void onClosed(AdRequestType request, AdObjectType adObject);

    public void onRequestStarted() {
        controller.logMessage("Request", "started");
    }

    // A loaded request asked again reports its ad again.
    public void onReload(AdRequestType request, AdObjectType adObject) {
        // Unlike onLoadSkipped, this does not finish the request; it only reports the ad again.
        onLoaded(request, adObject);
    }

    // The ad already loaded beats the next offer, so the request ends with it.
    public void onLoadSkipped(AdRequestType request, AdObjectType adObject) {
        // The request is finished before the subclass's onLoaded runs, so the subclass sees it
        // already done.
        finish(request);
        onLoaded(request, adObject);
    }

    // Ends the request (request may be null when none was made); a cancelled request stays quiet.
    public void onRequestFailed(AdRequestType request, AdObjectType adObject, AdUnit adUnit, LoadingError error) {
        // With a null request nothing is finished, but the subclass still gets onLoadFailed with a
        // null request, as Appodeal.onRequestFailed relies on when the last request already ended.
        if (request != null) {
            if (request.isReset()) {
                return;
            }
            finish(request);
        }
        controller.logLoadResult("Request Failed", adUnit, error);
        onLoadFailed(request, adObject, error);
    }

    // A waterfall item that could not be tried: recorded, and the next one is tried.
    public void onAdFailed(AdRequestType request, AdObjectType adObject, AdUnit adUnit, LoadingError error) {
        // An item report for a request that was reset or has already ended must not restart the
        // waterfall.
        if (request.isReset() || request.isDone()) {
            return;
        }
        if (adUnit != null) {
            request.setRequestError(adUnit, error);
        }
        controller.logLoadResult("Load Failed", adUnit, error);
        loadNext(request);
    }

    /**
     * An ad that failed to load, or an item without id. A timeout that comes after the ad loaded or
     * after its failure was recorded is dropped.
     */
    public void onLoadError(AdRequestType request, AdObjectType adObject, LoadingError error) {
        // A timeout from an ad that did load is ignored here, so the ad is kept.
        if (request.isReset() || request.isDone() || (adObject != null && adObject.isLoaded())) {
            return;
        }
        AdUnit adUnit = adObject != null ? adObject.getAdUnit() : null;
        if (adUnit != null) {
            // A result already recorded for this unit means its failure was handled; for example,
            // a second timeout for the same item stops here and loadNext is not called twice.
            if (adUnit.getRequestResult() != null) {
                return;
            }
            request.setRequestError(adUnit, error);
            request.removeActive(adObject);
            request.removeReady(adObject);
            // The current ad is handed to clearCurrentAd instead of being destroyed directly; any
            // other failed ad is destroyed here.
            if (request.isCurrentAd(adObject)) {
                request.clearCurrentAd();
            } else {
                adObject.destroy();
            }
        }
        controller.logLoadResult("Load Failed", adUnit, error);
        loadNext(request);
    }

    /**
     * The next item: by index when the request keeps its offers, else the next one left. With
     * nothing left and no ad of it still loading, the request ends with its best loaded precache
     * ad, or fails with NoFill.
     */
    public void loadNext(AdRequestType request) {
        if (request.isCacheEnabled()) {
            // For example, with caching on and currentIndex 2, the index becomes 3. If offer 3
            // exists it loads; otherwise the end-of-waterfall checks below run.
            request.currentIndex++;
            if (request.getOffer(request.currentIndex) != null) {
                controller.loadRequest(request, request.currentIndex, false, false);
                return;
            }
        } else if (request.hasCachedOffers() || request.hasLoadedOffers()) {
            // Without caching, the waterfall restarts at index 0, with preloading decided by the
            // controller.
            controller.loadRequest(request, 0, controller.isPreloadable(request), false);
            return;
        }
        for (AdObjectType ad : request.getActiveAds()) {
            // An active ad that is neither loaded nor expired is still pending, so the request
            // waits for that ad's own report.
            if (!ad.isLoaded() && !ad.expired) {
                return;
            }
        }
        // Nothing is loading any more: a loaded precache ad ends the request, else it fails.
        AdObjectType ready = request.selectAd(null);
        if (ready != null) {
            request.setCurrentAd(ready);
            // The chosen precache ad is marked as preloading before the request ends through
            // onLoadSkipped.
            request.setPreloading(true);
            onLoadSkipped(request, ready);
        } else {
            onRequestFailed(request, null, null, LoadingError.NoFill);
        }
    }

    public void finish(AdRequestType request) {
        request.isDone = true;
        request.setLoading(controller, false);
    }
}
