/*
 * Follows one waterfall item through load, expiry, show and close. load records the request time
 * and asks the network. The AdNetwork.AdCallback methods then update the AdCache request's current
 * ad and its ready and shown state, and report to the controller's listener and the waterfall
 * callback. After a successful load, a delayed expiry task drops the ad when its time runs out
 * unless it was shown or destroyed first. Setting destroyed stops all further load reports, and
 * close always ends in destroy.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.utils.app.AppState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdCache;
import app.ads.AdUnit;

/**
 * One ad of a request: the waterfall item it comes from and the network that loads and shows it.
 * The network's events are turned into the request's state and the controller listener's calls.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class AdObject implements AdNetwork.AdCallback {

    public final AdCache request;
    public final AdNetwork<?> network;
    public final AdUnit adUnit;
    public final AdRequestController controller;
    // Starts from the unit's precache flag. It decides whether a successful load marks the request
    // as preloading or as served from cache, and whether the waterfall goes on to the next item.
    public boolean precache;
    public JSONObject response;
    public boolean loaded;
    public boolean shown;
    public boolean expired;
    public boolean destroyed;
    public Activity showActivity;
    public WaterfallCallback<?, ?> loadCallback;

    public final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            // The task may still run after a late cancel, so it rechecks and leaves alone an ad
            // that is not loaded, already shown or destroyed.
            if (!loaded || shown || destroyed) {
                return;
            }
            // With expired set, AdRequestListener.loadNext no longer counts this ad as still
            // loading. Clearing loaded keeps it from being served.
            expired = true;
            loaded = false;
            request.removeReady(AdObject.this);
            // The request's cache flags are reset only when this ad was its current one; losing a
            // spare ad does not change them.
            if (request.isCurrentAd(AdObject.this)) {
                request.setFromCache(false);
                request.setPreloading(false);
            }
            controller.getListener().onExpired(request, AdObject.this);
        }
    };

    public AdObject(AdCache request, AdNetwork<?> network, AdUnit adUnit, AdRequestController controller) {
        this.request = request;
        this.network = network;
        this.adUnit = adUnit;
        this.controller = controller;
        this.precache = adUnit.isPrecache();
    }

    public abstract AdType getAdType();

    public String getId() {
        return adUnit.getId();
    }

    public double getEcpm() {
        return adUnit.getEcpm();
    }

    public double getPrice() {
        return adUnit.getEcpm();
    }

    public boolean isPrecache() {
        return precache;
    }

    public void setPrecache(boolean precache) {
        this.precache = precache;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public boolean isLoaded() {
        return loaded;
    }

    // The creative is stored in the app's cache folder.
    public boolean isStorageReady() {
        Context context = Appodeal.context;
        // The null check comes first, so the cache directory is never asked of a missing context.
        return context != null && context.getCacheDir() != null && context.getCacheDir().canWrite();
    }

    public long getLoadingTimeout() {
        return adUnit.loadingTimeout;
    }

    public boolean isAsync() {
        return adUnit.async;
    }

    public AdUnit getAdUnit() {
        return adUnit;
    }

    // The placements the item targets.
    public List<String> getTargetPlacements() {
        List<String> placements = new ArrayList<>();
        JSONArray array = response != null ? response.optJSONArray("target_placements") : null;
        // A missing array gives an empty list, and each entry is read as a string.
        for (int i = 0; array != null && i < array.length(); i++) {
            placements.add(array.optString(i));
        }
        return placements;
    }

    // True when the item targets placements at all.
    public boolean hasTargetPlacements() {
        // Checks only that the key exists, so this can be true even while getTargetPlacements
        // returns an empty list for an empty array.
        return response != null && response.has("target_placements");
    }

    // Releases the network's ad; a destroyed ad reports nothing more.
    public void destroy() {
        destroyed = true;
        CommonUtils.cancel(expiry);
        network.destroy(adUnit);
    }

    public void notifyActivity(Activity activity, AppState state, boolean fullScreen) {
        // An ad whose activity goes away while it is on screen counts as closed.
        if (state == AppState.Destroyed && shown && activity == showActivity && !request.isClosedState()) {
            onAdClosed(false);
        }
    }

    public void load(WaterfallCallback<?, ?> callback) {
        loadCallback = callback;
        request.markRequestTime(this);
        // The network calls back into this object, so the overridden AdNetwork.AdCallback methods
        // below run as results arrive.
        network.load(Appodeal.context, getAdType(), adUnit, this);
    }

    public void show(Activity activity) {
        showActivity = activity;
        // When the network refuses to show, the failure is reported at once through
        // onAdShowFailed.
        if (!network.show(activity, null, getAdType(), adUnit, this)) {
            onAdShowFailed();
        }
    }

    @Override
    public void onAdLoaded() {
        // A second load report, or one after destroy, is ignored, so the request's state changes
        // only once per ad.
        if (destroyed || loaded) {
            return;
        }
        loaded = true;
        request.markShown(this);
        AdObject current = request.getCurrentAd();
        // This ad becomes current when there is none, when the current one is not loaded, or when
        // the current one pays less. For example, a current ad at eCPM 2.0 gives way to this one
        // at 3.5, but stays current against one at 1.0.
        if (current == null || current == this || !current.isLoaded() || current.getEcpm() < getEcpm()) {
            request.setCurrentAd(this);
        }
        request.indexAd(this);
        if (precache) {
            request.setPreloading(true);
        } else {
            request.setFromCache(true);
        }
        request.setLastLoadTime(System.currentTimeMillis());
        // A precache ad does not end the request while regular items are left: they load next.
        boolean more = precache && request.getOffer(request.getCurrentIndex()) != null;
        if (!more) {
            request.isDone = true;
            request.setLoading(controller, false);
        }
        if (adUnit.getExpTime() > 0) {
            // The expiry time is in seconds; for example, 3600 schedules expiry 3,600,000 ms
            // later.
            CommonUtils.postDelayed(expiry, adUnit.getExpTime() * 1000L);
        }
        controller.logLoadResult("Load Succeeded", adUnit, null);
        ((WaterfallCallback) loadCallback).onLoaded();
        if (more) {
            controller.loadRequest(request, request.getCurrentIndex(), false, false);
        }
    }

    @Override
    public void onAdFailed(LoadingError error, String description, Object code) {
        // A failure arriving after a successful load or after destroy is ignored.
        if (destroyed || loaded) {
            return;
        }
        request.logNetworkError(adUnit, description, code);
        loadCallback.onError(error);
    }

    @Override
    public void onAdShown() {
        shown = true;
        // Cancelling expiry here means an ad on screen is never dropped mid-show.
        CommonUtils.cancel(expiry);
        request.setShown(true);
        controller.getListener().onShown(request, this, null);
    }

    @Override
    public void onAdShowFailed() {
        // Clearing the showing request and calling Appodeal.onAdClosed resets isShowing and lets
        // the controllers retry deferred shows, even though no ad appeared.
        controller.setShowingRequest(null);
        Appodeal.onAdClosed();
        controller.getListener().onShowFailed(request, this, null, LoadingError.ShowFailed);
    }

    @Override
    public void onAdClicked() {
        controller.getListener().onClicked(request, this, null);
    }

    @Override
    public void onAdClosed(boolean finished) {
        // The request is marked closed first, so notifyActivity cannot report this close a second
        // time. destroy then stops the expiry and frees the network's ad before
        // Appodeal.onAdClosed lets controllers try the next show.
        request.setClosed(true);
        controller.setShowingRequest(null);
        controller.getListener().onClosed(request, this);
        destroy();
        Appodeal.onAdClosed();
    }
}
