/*
 * Holds the state of one ad load for a single ad type: the offer lists taken from a waterfall, the
 * ready, pending and active ad objects, the best ad per placement, and the flags and timestamps
 * that decide when to load and show. A controller starts and stops a load through setLoadingState.
 * Stopping a load stamps the end time and cancels every request that still has no result, and
 * buildRequestParams later turns those timings and results into stats. Offers are read by index
 * through getOffer, pollOffer and getFirstOffer, and pollOffer consumes them when caching is off.
 * indexAd keeps the highest-eCPM ad per placement, and checkPriceRules can drop entries again.
 * Once the reset flag is set, clearIfReset empties everything and destroys the current and indexed
 * ads.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;

import com.appodeal.ads.AdType;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.LoadingError;
import com.appodeal.ads.Waterfall;
import com.appodeal.ads.AdRequestController;
import com.appodeal.ads.CommonUtils;
import com.appodeal.ads.AdObject;
import com.appodeal.ads.RequestResult;
import com.appodeal.ads.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.ads.Offers;
import settings.AdConfig;
import stats.RequestParams;

/**
 * Subclasses must supply getAdType, which logUnitResult uses for its log tag, and may override the
 * empty hooks handleAdObject and onAdSelected.
 */
public abstract class AdCache<AdObjectType extends AdObject> {

    /**
     * A plain HashMap keyed by placement name, unlike the three copy-on-write lists below; indexAd
     * can store the same ad object under several keys.
     */
    public final Map<String, AdObjectType> adsByPlacement;
    public JSONObject primaryJson;
    /**
     * These start as empty lists, but setOffers replaces both with the lists the Offers object
     * returns, so later removals and additions act on those lists.
     */
    public List<JSONObject> loadedOffers;
    public List<JSONObject> cachedOffers;
    public String placementId;
    public JSONObject serverData;
    public String sessionId;
    public boolean isBlocked;
    public boolean canCache;
    public boolean cacheEnabled;
    public boolean fromCache;
    public boolean preloading;
    public boolean isLoading;
    public boolean isTimedOut;
    public boolean isSessionActive;
    public boolean isDisabled;
    public boolean isReset;
    public boolean isShown;
    public boolean isClosed;
    public boolean isDone;
    public boolean shouldRetry;
    /**
     * Null means no load time was recorded; getLoadTimeOrDefault reports that case as -1.
     */
    public Long lastLoadTime;
    public AdObjectType currentAd;
    public long lastFlagTime;
    public long lastSessionTime;
    public long sessionActiveTime;
    public double predictedEcpm;
    public long loadStartTime;
    public long loadEndTime;

    /**
     * Copy-on-write lists let removeUnit remove from readyAds while iterating it, because the loop
     * walks a snapshot.
     */
    public final List<AdObjectType> readyAds;
    public final List<AdObjectType> pendingAds;
    public final List<AdObjectType> activeAds;
    /**
     * A plain list of every request in this load; setLoadingState walks it when loading stops, and
     * buildRequestParams walks it when building stats.
     */
    public ArrayList<AdUnit> requests;
    /**
     * An anonymous subclass with the selector's default behavior; clearCurrentAd resets it
     * whenever the current ad is destroyed.
     */
    public AdSelector<AdObjectType> adSelector = new AdSelector<AdObjectType>() {};
    public boolean debug;
    public String mainId;
    public int priority;
    public int currentIndex;
    public AdUnit finalAdRequest;
    public Waterfall.Listener waterfallListener;

    public AdCache(AdRequestParams adRequestParams) {
        readyAds = new CopyOnWriteArrayList<>();
        pendingAds = new CopyOnWriteArrayList<>();
        activeAds = new CopyOnWriteArrayList<>();
        adsByPlacement = new HashMap<>();
        loadedOffers = new ArrayList<>(0);
        cachedOffers = new ArrayList<>(0);
        requests = new ArrayList<>();
        sessionId = UUID.randomUUID().toString();
        fromCache = false;
        preloading = false;
        isLoading = false;
        shouldRetry = false;
        isTimedOut = false;
        isSessionActive = false;
        lastLoadTime = null;
        lastFlagTime = 0L;
        lastSessionTime = 0L;
        sessionActiveTime = 0L;
        isDisabled = false;
        isReset = false;
        isShown = false;
        isClosed = false;
        isDone = false;
        isBlocked = false;
        loadStartTime = 0L;
        loadEndTime = 0L;
        // With null params, canCache, cacheEnabled and debug keep their default of false.
        if (adRequestParams != null) {
            canCache = adRequestParams.canCache();
            cacheEnabled = adRequestParams.isCacheEnabled();
            debug = adRequestParams.isDebugEnabled();
        }
    }

    public List<AdObjectType> getPendingAds() {
        return pendingAds;
    }

    public void setPredictedEcpm(double ecpm) {
        predictedEcpm = ecpm;
    }

    public void addRequest(AdUnit adRequest) {
        requests.add(adRequest);
    }

    public void setLoading(AdRequestController<AdObjectType, ?, ?> adRequestController, boolean loading) {
        setLoadingState(adRequestController, loading, false);
    }

    /**
     * Falls back to the ad passed in when the selector picks nothing.
     */
    public AdObjectType selectAd(AdObjectType adObject) {
        adSelector.select(this, adObject);
        return adSelector.getSelectedAd() != null ? adSelector.getSelectedAd() : adObject;
    }

    public void removeRequest(AdUnit adRequest) {
        requests.remove(adRequest);
    }

    public boolean isShown() {
        return isShown;
    }

    public void setEnabled(boolean enabled) {
        isDisabled = !enabled;
    }

    public void setPlacementId(String id) {
        placementId = id;
    }

    public void setSessionActive(boolean active) {
        isSessionActive = active;
        // The time is stamped whatever the value; setClosed and setShown do the same.
        sessionActiveTime = System.currentTimeMillis();
    }

    public boolean isCurrentAd(AdObject ad) {
        // Compares by reference, so an equal but distinct object is not treated as current.
        return ad != null && currentAd != null && currentAd == ad;
    }

    public boolean isActive(AdObjectType adObject) {
        return activeAds.contains(adObject);
    }

    public long getLastFlagTime() {
        return lastFlagTime;
    }

    public List<JSONObject> getCachedOffers() {
        return cachedOffers;
    }

    public boolean hasActiveAds() {
        return !activeAds.isEmpty();
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    /**
     * Null is ignored, and an ad already present by equals is not added twice; addActive has no
     * such check.
     */
    public void addPending(AdObjectType adObject) {
        if (adObject == null) {
            return;
        }
        if (!pendingAds.contains(adObject)) {
            pendingAds.add(adObject);
        }
    }

    public void setCurrentAd(AdObjectType adObject) {
        currentAd = adObject;
    }

    public List<AdObjectType> getReadyAds() {
        return readyAds;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public int getOfferCount() {
        return loadedOffers.size() + cachedOffers.size();
    }

    public boolean isReset() {
        return isReset;
    }

    public void setClosed(boolean closed) {
        isClosed = closed;
        lastSessionTime = System.currentTimeMillis();
    }

    public void removeActive(AdObjectType adObject) {
        activeAds.remove(adObject);
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getLoadedOffersCount() {
        return loadedOffers.size();
    }

    public boolean isSessionActive() {
        return isSessionActive;
    }

    public void setShown(boolean shown) {
        isShown = shown;
        lastFlagTime = System.currentTimeMillis();
    }

    public final boolean isValidAd(AdObjectType adObject) {
        // An ad counts as valid only with a non-null unit and a non-empty id; markShown and
        // markRequestTime silently skip any other ad.
        return adObject != null && adObject.getAdUnit() != null && !TextUtils.isEmpty(adObject.getId());
    }

    public void markShown(AdObjectType adObject) {
        if (isValidAd(adObject)) {
            // Marks the unit's request as successful and stamps its finish time.
            adObject.getAdUnit().setRequestResult(RequestResult.Successful);
            markLoadTime(adObject.getAdUnit());
        }
    }

    public void setPreloading(boolean preloading) {
        this.preloading = preloading;
    }

    public void addReady(AdObjectType adObject) {
        if (adObject == null) {
            return;
        }
        if (!readyAds.contains(adObject)) {
            readyAds.add(adObject);
        }
    }

    public long getSessionActiveTime() {
        return sessionActiveTime;
    }

    // Loading counts as active for at most two minutes after it started.
    public boolean isLoadingActive() {
        boolean active = true;
        // A load started at t=0 stops counting at t=120001 even while isLoading stays true.
        if (!isLoading || System.currentTimeMillis() - loadStartTime > 120000L) {
            active = false;
        }
        return active;
    }

    /**
     * Leaves isBlocked, isDone, isLoading, shouldRetry and all timestamps unchanged.
     */
    public void resetFlags() {
        isShown = false;
        isReset = false;
        preloading = false;
        fromCache = false;
        isTimedOut = false;
        isDisabled = false;
        isClosed = false;
        isSessionActive = false;
    }

    public boolean hasAnyAds() {
        return !readyAds.isEmpty() || !pendingAds.isEmpty();
    }

    public boolean shouldLoad() {
        // Always false while caching is allowed. Otherwise it is true when the ad was shown, or
        // when nothing came from cache and no load is active. For example, with canCache false,
        // fromCache false, and a load started 30 s ago, isLoadingActive is true, so the result is
        // false unless isShown.
        return !canCache() && (!fromCache && !isLoadingActive() || isShown);
    }

    public boolean isTimedOut() {
        return isTimedOut;
    }

    public void setOffers(Offers offers) {
        loadedOffers = offers.getLoadedOffers();
        cachedOffers = offers.getCachedOffers();
    }

    public List<JSONObject> getLoadedOffers() {
        return loadedOffers;
    }

    /**
     * Uses a strict comparison, so an active ad with an equal eCPM does not count; the result is
     * false when activeAds is empty.
     */
    public boolean hasHigherEcpm(AdObjectType adObject) {
        for (AdObjectType currentAd : activeAds) {
            if (currentAd.getEcpm() > adObject.getEcpm()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When a ready ad has the unit's id, only the first such ad is removed and the method returns,
     * so the unit stays in requests. The unit is removed from requests only when no ready ad
     * matches.
     */
    public void removeUnit(AdUnit adUnit) {
        if (adUnit == null) {
            return;
        }
        for (AdObjectType ad : readyAds) {
            if (ad.getId().equals(adUnit.getId())) {
                readyAds.remove(ad);
                return;
            }
        }
        requests.remove(adUnit);
    }

    public void setTimedOut(boolean timedOut) {
        isTimedOut = timedOut;
    }

    public boolean isPreloading() {
        return preloading;
    }

    public boolean hasLoadedAd() {
        return !isShown && (fromCache || preloading);
    }

    public boolean hasCachedOffers() {
        return !cachedOffers.isEmpty();
    }

    /**
     * Only requests that already have a result are reported; after loading stops, every request
     * has one, because pending ones were marked Canceled.
     */
    public RequestParams.Builder buildRequestParams() {
        RequestParams.Builder requestParams = RequestParams.newBuilder();
        requestParams.setStartTime(loadStartTime);
        requestParams.setFinishTime(loadEndTime);
        // Same readiness test as hasLoadedAd, without the shown check.
        requestParams.setSuccessful(fromCache || preloading);
        requestParams.setShouldRetry(shouldRetry);
        for (AdUnit adRequest : requests) {
            if (adRequest.getRequestResult() != null) {
                requestParams.addAdUnits(adRequest.toStats());
            }
        }
        // Subclasses can add their own fields to the builder here before it is returned.
        onAdSelected(requestParams);
        return requestParams;
    }

    public void setLoadingState(AdRequestController<AdObjectType, ?, ?> adRequestController, boolean loading, boolean retry) {
        // Times are stamped only on a real change of state, so calling again with loading=true
        // keeps the first start time. A new load also clears shouldRetry.
        if (!isLoading && loading) {
            loadStartTime = System.currentTimeMillis();
            shouldRetry = false;
        } else if (isLoading && !loading) {
            loadEndTime = System.currentTimeMillis();
            // The retry flag is recorded only when a load ends, and buildRequestParams reports it.
            shouldRetry = retry;
            // Requests still without a result are canceled when loading stops.
            for (AdUnit adUnit : requests) {
                if (adUnit.getRequestResult() == null) {
                    setRequestError(adUnit, LoadingError.Canceled);
                    // The controller must be non-null whenever loading stops with requests that
                    // have no result.
                    adRequestController.logLoadResult("Cancel", adUnit, null);
                }
            }
        }
        isLoading = loading;
    }

    public JSONObject getServerData() {
        return serverData;
    }

    public boolean isClosedState() {
        return isClosed;
    }

    public JSONObject getOffer(int i) {
        // Past the end this returns null instead of throwing; a negative index still reaches get
        // and throws.
        return i < loadedOffers.size() ? loadedOffers.get(i) : null;
    }

    public final void addLoadedOffer(JSONObject offer) {
        loadedOffers.add(offer);
    }

    public void removeReady(AdObjectType adObject) {
        readyAds.remove(adObject);
    }

    public boolean isDone() {
        return isDone;
    }

    public abstract AdType getAdType();

    public List<AdObjectType> getActiveAds() {
        return activeAds;
    }

    public void logNetworkError(AdUnit adUnit, String description, Object code) {
        // Text with a code becomes "(408) timeout" for description="timeout", code=408; text
        // alone is kept; no text gives the placeholder even when a code exists.
        if (description != null && code != null) {
            // The code is placed in front of the text, inside parentheses.
            description = (new StringBuilder("(")).append(code).append(") ").append(description).toString();
        } else if (description == null) {
            description = "(network not provided any appropriate text or code)";
        }
        logUnitResult(adUnit, description);
    }

    public void clearAdsByPlacement() {
        try {
            // Each map entry is destroyed and removed, so an ad stored under several placements is
            // met once per entry. An exception is logged and stops the loop, leaving the remaining
            // entries in the map.
            Iterator<AdObjectType> iterator = adsByPlacement.values().iterator();
            while (iterator.hasNext()) {
                AdObject ad = iterator.next();
                if (ad != null) {
                    ad.destroy();
                }
                iterator.remove();
            }
        } catch (Exception ex) {
            com.appodeal.ads.utils.Log.log(ex);
        }
    }

    public AdObjectType getCurrentAd() {
        return currentAd;
    }

    public void handleAdObject(AdObjectType adObject) {
    }

    public void onAdSelected(RequestParams.Builder requestParams) {
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public final void logUnitResult(AdUnit adUnit, String message) {
        if (adUnit == null) {
            return;
        }
        // Requests that already timed out are not logged again, and nothing is logged once the
        // cache is blocked or shown.
        if (adUnit.getRequestResult() == RequestResult.TimeOutReached) {
            return;
        }
        if (!isBlocked() && !isShown()) {
            Log.log(getAdType().getDisplayName(), "Network Error", String.format("%s - %s", new Object[]{CommonUtils.statusName(adUnit.getStatus()), message}));
        }
    }

    public final void markLoadTime(AdUnit adUnit) {
        adUnit.setFinishTime(System.currentTimeMillis());
    }

    public AdObjectType selectAdById(String placementId) {
        // When the id is null or unknown, this gets the current ad, so the current ad stays as it
        // was.
        AdObjectType adObject = getAdByPlacement(placementId);
        setCurrentAd(adObject);
        return adObject;
    }

    /**
     * Reads the cached list only when asked to and when it is long enough; otherwise it falls back
     * to the loaded list at the same index. Example with caching off, cached [A, B], idx 0 and
     * fromCachedOffers true: it returns A and leaves cached as [B]. If fromRequest is also true,
     * both lists are then cleared. With caching on, nothing is removed.
     */
    public JSONObject pollOffer(int idx, boolean fromCachedOffers, boolean fromRequest) {
        JSONObject ret = null;
        if (fromCachedOffers && cachedOffers.size() > idx) {
            ret = cachedOffers.get(idx);
            if (!cacheEnabled) {
                cachedOffers.remove(idx);
            }
        } else if (loadedOffers.size() > idx) {
            ret = loadedOffers.get(idx);
            if (!cacheEnabled) {
                loadedOffers.remove(idx);
            }
        }
        if (fromRequest && !cacheEnabled) {
            loadedOffers.clear();
            cachedOffers.clear();
        }
        return ret;
    }

    public Long getLoadTimeOrDefault() {
        return lastLoadTime == null ? -1L : lastLoadTime;
    }

    public void addActive(AdObjectType adObject) {
        activeAds.add(adObject);
    }

    public void clearCurrentAd() {
        // With no current ad, this does nothing, so fromCache and preloading keep their values.
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
            adSelector.reset();
            fromCache = false;
            preloading = false;
        }
    }

    public boolean hasLoadedOffers() {
        return !loadedOffers.isEmpty();
    }

    /**
     * Unlike hasLoadedAd, this requires a preloaded ad that did not come from cache.
     */
    public boolean canShowPreloaded() {
        return !isShown && !fromCache && preloading;
    }

    public boolean canCache() {
        return canCache;
    }

    public boolean containsAdPlacement(String placementId) {
        return adsByPlacement.containsKey(placementId);
    }

    public AdObjectType getAdByPlacement(String placementId) {
        // A null or unknown placement falls back to the current ad, which may itself be null.
        return placementId != null && containsAdPlacement(placementId) ? adsByPlacement.get(placementId) : getCurrentAd();
    }

    public void markRequestTime(AdObjectType adObject) {
        if (isValidAd(adObject)) {
            adObject.getAdUnit().setStartTime(System.currentTimeMillis());
        }
    }

    public void setServerData(JSONObject data) {
        serverData = data;
    }

    public void setReset(boolean reset) {
        isReset = reset;
    }

    public long getLastSessionTime() {
        return lastSessionTime;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean canLoadPlacement(String placementId) {
        // True for any placement once an ad came from cache or is preloading.
        return isFromCache() || isPreloading() || containsAdPlacement(placementId);
    }

    public Map<String, AdObjectType> getAdsByPlacement() {
        return adsByPlacement;
    }

    public void setRequestError(AdUnit adUnit, LoadingError loadingError) {
        // A null error is recorded as an Exception result; either way, the unit's finish time is
        // stamped.
        RequestResult requestResult;
        if (loadingError != null) {
            requestResult = loadingError.getRequestResult();
        } else {
            requestResult = RequestResult.Exception;
        }
        adUnit.setRequestResult(requestResult);
        markLoadTime(adUnit);
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public double getPredictedEcpm() {
        return predictedEcpm;
    }

    public void setBlocked() {
        isBlocked = true;
    }

    public Long getLastLoadTime() {
        return lastLoadTime;
    }

    public void setLastLoadTime(Long loadTime) {
        lastLoadTime = loadTime;
    }

    // Keeps, per placement, the ad with the highest eCPM.
    public void indexAd(AdObjectType adObject) {
        try {
            // A strict comparison keeps the earlier ad on a tie. For example, if placement p holds
            // an ad at 1.5, a new ad at 2.0 replaces it, but a new ad at 1.5 does not.
            for (int i = 0; i < adObject.getTargetPlacements().size(); i++) {
                String placement = adObject.getTargetPlacements().get(i);
                AdObject ad = adsByPlacement.get(placement);
                if (ad == null || adObject.getEcpm() > ad.getEcpm()) {
                    adsByPlacement.put(placement, adObject);
                }
            }

        } catch (Exception ex) {
            com.appodeal.ads.utils.Log.log(ex);
        }
    }

    public JSONObject getPrimaryJson() {
        return primaryJson;
    }

    public void replaceFirstOffer(JSONObject offer) {
        // Drops the last offer and inserts the new one at the front, so the size stays the same:
        // [A, B, C] becomes [X, A, B]. The list must not be empty.
        loadedOffers.remove(loadedOffers.size() - 1);
        loadedOffers.add(0, offer);
    }

    public JSONObject getFirstOffer(boolean fromPredicted) {
        JSONObject offer = null;
        // Prefers the first cached offer when asked, and otherwise, or when that list is empty,
        // uses the first loaded offer.
        if (fromPredicted && cachedOffers != null && cachedOffers.size() > 0) {
            offer = cachedOffers.get(0);
        }
        if (offer == null && loadedOffers != null && loadedOffers.size() > 0) {
            offer = loadedOffers.get(0);
        }
        return offer;
    }

    public void setPrimaryJson(JSONObject json) {
        primaryJson = json;
        if (primaryJson != null) {
            // Each non-null call also appends the JSON to the loaded offers, so setting it twice
            // adds it twice.
            addLoadedOffer(json);
        }
    }

    // Returns true when a placement is missing or its indexed ad fails the price rule (that ad is then dropped).
    public boolean checkPriceRules(AdObjectType adObject, AdConfig adConfig, AdType adType) {
        // The result becomes false only when every target placement is indexed and its ad passes
        // the price rule. An ad with no target placements, or an exception, leaves the result
        // true.
        boolean result = true;
        try {
            if (adObject.hasTargetPlacements()) {
                boolean noPlacements = true;
                for (int i = 0; i < adObject.getTargetPlacements().size(); i++) {
                    String placement = adObject.getTargetPlacements().get(i);
                    if (!containsAdPlacement(placement)) {
                        return true;
                    }
                    AdObject ad = adsByPlacement.get(placement);
                    if (ad != null && !adConfig.isAllowed(Appodeal.context, adType, ad.getEcpm())) {
                        // Drops every entry whose ad has this id, across all placements, not only
                        // this placement.
                        removeAdByPlacementId(ad.getId());
                        return true;
                    }
                    noPlacements = false;
                }
                result = noPlacements;
            }
        } catch (Exception ex) {
            Log.log(ex);
        }
        return result;
    }

    public void removeAdByPlacementId(String id) {
        try {
            Iterator<AdObjectType> iterator = adsByPlacement.values().iterator();
            // Matches by ad id with equals, so every placement holding that ad is removed.
            while (iterator.hasNext()) if (iterator.next().getId().equals(id)) {
                iterator.remove();
            }
        } catch (Exception ex) {
            Log.log(ex);
        }
    }

    public void clearIfReset() {
        // Lists are emptied before the ads are destroyed. isDone is set, but isReset stays true,
        // so a later call clears everything again.
        if (isReset) {
            loadedOffers.clear();
            cachedOffers.clear();
            activeAds.clear();
            readyAds.clear();
            pendingAds.clear();
            requests.clear();
            isDone = true;
            clearCurrentAd();
            clearAdsByPlacement();
        }
    }

    public void setMainId(String mainId) {
        this.mainId = mainId;
    }

    // A debug request only brings up the debug network; it never takes a cached waterfall.
    public boolean isValid() {
        return debug;
    }

    // The request takes its own copy of the waterfall's offers.
    public void setWaterfallListener(Waterfall.Listener listener) {
        waterfallListener = listener;
        setOffers(listener.getOffers());
        // Reading starts over at the first offer of the new waterfall.
        currentIndex = 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getPriority() {
        return priority;
    }

    public void setFinalAdRequest(AdUnit adUnit) {
        finalAdRequest = adUnit;
    }

    public Context getContext() {
        // Returns the static context held by Appodeal, not one stored in this object.
        return Appodeal.context;
    }
}
