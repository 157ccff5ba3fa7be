/*
 * Coordinates ad requests for one ad type through a cycle of config, server response, waterfall
 * and per-network loads. load() checks that the controller is initialized, that the device is
 * connected and that the type is enabled. It then appends a new request, which becomes
 * loadingRequest, and either reuses a still-valid cached waterfall or sends a server call.
 * RequestCallback parses the reply and hands the request to processRequest. processRequest picks
 * precache or regular offers for loadRequest, which builds an ad object through the subclass and
 * runs its load on the executor or via CommonUtils.post. Results go to the shared listener.
 * initialize() must run first, because load() refuses to do anything until then.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.appodeal.ads.utils.ActivityUtils;
import com.appodeal.ads.utils.AppStateCallback;
import com.appodeal.ads.utils.Log;
import com.appodeal.ads.utils.Utils;
import com.appodeal.ads.utils.app.AppState;
import com.appodeal.ads.utils.app.AppStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ads.AdCache;
import app.ads.AdUnit;
import app.ads.AdRequestParams;
import adcore.AdRequestParser;
import adcore.AppodealCallbacks;
import adcore.NetworkParams;
import adcore.RequestUtils;
import adcore.ResponseCallback;

/**
 * Base controller for one ad type; subclasses supply the request object, the ad object, the
 * response hook, doLoad and onShow. All state lives in public mutable fields shared by the
 * callbacks below.
 */
@SuppressWarnings("unchecked")
abstract public class AdRequestController<AdObjectType extends AdObject, AdRequestType extends AdCache<AdObjectType>, RequestParamsType extends AdRequestParams> implements NetworkState.Listener {

    /**
     * Taken from the "afd" key of a successful response, defaulting to 0 when that key is absent.
     */
    public int afdValue;
    public boolean cacheEnabled;
    public settings.AdConfig adConfig;
    public final AdType adType;
    /**
     * Set by load() when the device is offline, and cleared by onResume(), which then reloads.
     */
    public boolean connectionLost;
    /**
     * Starts at 5000 and is scaled by updateCacheSize() using growthFactor or decayFactor, capped
     * at 100000.
     */
    public int cacheSize;
    /**
     * Copied from the response's "main_id" and stamped onto every later request.
     */
    public String mainId;
    public boolean debugEnabled;
    /**
     * Once RequestCallback sets this to true, every later response takes the disabled branch,
     * because the flag is tested first.
     */
    public boolean disabled;
    public float decayFactor;
    /**
     * Raised whenever ConfigManager reports an update and cleared when load() reuses a cached
     * waterfall. While true, loadIfNeeded does not replay the last cached ad.
     */
    public boolean fallbackPending;
    public float growthFactor;
    public boolean initialized;
    public final AdRequestListener<AdObjectType, AdRequestType, ?> listener;
    /**
     * Holds 0 until the first successful response; load() treats 0 as "no cached waterfall to
     * reuse".
     */
    public long lastRequestTime;
    public final NetworkManager networkManager;
    /**
     * Requests are appended by load() in creation order, so the last element is the newest. The
     * lookups below rely on this order.
     */
    public final List<AdRequestType> requests;
    public boolean showPending;
    public boolean shownOnce;
    public String sessionId;
    /**
     * Stays null until a response carries "waterfall_cache_timeout"; it is passed as-is to
     * RequestUtils.isExpired.
     */
    public Integer waterfallCacheTimeout;
    public boolean rriEnabled;
    /**
     * Waterfall built from the last successful response; load() attaches it to new requests while
     * it has not expired.
     */
    public Waterfall.Listener waterfallListener;
    /**
     * The request most recently created by load(). Together with showingRequest it is exempt from
     * cancelStaleRequests.
     */
    public AdRequestType loadingRequest;
    public AdRequestType showingRequest;
    public ThreadPoolExecutor executor;
    /**
     * Initialized before the constructor body runs, so createExecutor(), called first in the
     * constructor, can hand this queue to the pool.
     */
    public final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();

    public boolean isRefreshRequired() {
        return rriEnabled;
    }

    public boolean isAsyncPrecacheEnabled() {
        return true;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isDisabledForType() {
        return settings.ConfigManager.getSegments().getSegment().isDisabled(adType);
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Resets and clears every unfinished request except the current loading and showing ones.
     * load() calls this after installing the new request as loadingRequest, so only older
     * in-flight requests are dropped.
     */
    public void cancelStaleRequests() {
        for (int i = 0; i < requests.size(); i++) {
            AdRequestType request = requests.get(i);
            if (request != null && !request.isDone() && request != loadingRequest && request != showingRequest) {
                request.setReset(true);
                request.clearIfReset();
            }
        }
    }

    public List<AdRequestType> getRequests() {
        return requests;
    }

    /**
     * Field initializers run before this body, which is why taskQueue and lifecycleCallbacks
     * already exist here. The constructor hands itself to the listener and to three static
     * registries: ConfigManager, ConfigHolder and NetworkState.
     */
    public AdRequestController(AdRequestListener<AdObjectType, AdRequestType, ?> listener, AdType adType, settings.AdConfig adConfig) {
        createExecutor();
        this.requests = new ArrayList<>();
        this.disabled = false;
        this.initialized = false;
        this.fallbackPending = false;
        this.cacheEnabled = true;
        this.lastRequestTime = 0;
        this.waterfallCacheTimeout = null;
        this.afdValue = 0;
        this.rriEnabled = false;
        this.showPending = false;
        this.connectionLost = false;
        this.shownOnce = false;

        this.growthFactor = 1.2f;
        this.decayFactor = 2.0f;
        this.cacheSize = 5000;

        this.listener = listener;
        this.adType = adType;
        this.adConfig = adConfig;
        this.networkManager = NetworkManager.create(adType);
        listener.setController(this);
        // Any config update marks a fallback as pending, which changes how loadIfNeeded treats the
        // last request.
        settings.ConfigManager.addListener(new settings.ConfigManager.Listener() {
            @Override
            public void onUpdate() {
                fallbackPending = true;
            }
        });
        settings.ConfigHolder.setListener(new settings.ConfigHolder.Listener() {

            @Override
            public settings.AdConfig getConfig() {
                return AdRequestController.this.adConfig;
            }

            @Override
            public String getDebugKey() {
                return sessionId;
            }

            // A freshly loaded config replaces adConfig and clears sessionId, so getDebugKey
            // returns null until a new id is set.
            @Override
            public void onConfigLoaded(settings.AdConfig adConfig) {
                AdRequestController.this.adConfig = adConfig;
                AdRequestController.this.sessionId = null;
            }
        });
        // Registers for connectivity events; onResume() below is the callback that retries after a
        // lost connection.
        NetworkState.addListener(this);
    }

    /**
     * Synchronized and guarded by the flag, so concurrent or repeated calls initialize only once.
     * The flag is set only after networkManager.initialize succeeds; if that throws, the error is
     * logged and a later call tries again.
     */
    public synchronized void initialize(Context context) {
        if (!this.initialized) {
            try {
                AppStateManager.All.register(lifecycleCallbacks);
                this.networkManager.initialize(context);
                this.initialized = true;
                // Runs after the flag is set, so an exception from the subclass hook is logged but
                // leaves the controller marked initialized.
                this.onInitialized(context);
                Log.log(getAdType().getDisplayName(), "Initialize", "done");
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }

    public void onInitialized(Context applicationContext) {
    }

    /**
     * Does nothing while a last request exists and caching is enabled. If caching is off and the
     * last request is unshown with no fallback pending, it replays the request only when that ad
     * came from cache. Every other case, including an empty list, a shown last request or a
     * pending fallback, starts a fresh load.
     */
    public void loadIfNeeded(Context context) {
        AdRequestType lastReq = getLastRequest();
        if (lastReq == null || !isCacheEnabled()) {
            if (lastReq != null && !lastReq.isShown() && !isFallbackPending()) {
                if (lastReq.isFromCache()) {
                    listener.onReload(lastReq, lastReq.getCurrentAd());
                }
            } else {
                loadAdsByContext(context);
            }
        }
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setAdConfig(settings.AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public abstract String getAdTypeName();

    public AdType getAdType() {
        return adType;
    }

    /**
     * Falls back to ConfigHolder's default when no config has been set or loaded yet.
     */
    public settings.AdConfig getOrDefaultAdConfig() {
        settings.AdConfig config = this.adConfig;
        if (config == null) {
            config = settings.ConfigHolder.getDefault();
        }
        return config;
    }

    /**
     * Returns null for -1 or for any position at or beyond the list size. For example, position 3
     * with three requests yields null.
     */
    public AdRequestType getRequest(int position) {
        AdRequestType adRequest = null;
        if (requests.size() > position && position != -1) {
            adRequest = requests.get(position);
        }
        return adRequest;
    }

    /**
     * Searches from the newest request backwards, so if several requests share a session id the
     * latest one wins. An empty or null id returns null immediately.
     */
    public AdRequestType getRequestById(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        } else {
            assert id != null;
        }
        for (int i = requests.size() - 1; i >= 0; i--) {
            AdRequestType r = requests.get(i);
            if (id.equals(r.getSessionId())) {
                return r;
            }
        }
        return null;
    }

    /**
     * indexOf returns -1 for an unknown request, which makes index 0 and so null, as does the last
     * element, whose index equals size. For example, with requests [a, b], b gives index 2 and
     * therefore null.
     */
    public AdRequestType getNextRequest(AdRequestType r) {
        int index = requests.indexOf(r) + 1;
        return index > 0 && index < requests.size() ? requests.get(index) : null;
    }

    /**
     * Preconditions are checked in order: initialized, then connected, then not paused or
     * disabled. Only the offline case notifies the listener; the others just log. Any exception
     * afterwards reports InternalError for the request, if one was already created.
     */
    public void load(Context context, RequestParamsType requestParams) {
        AdRequestType request = null;
        try {
            if (!initialized) {
                logMessage("Request Failed", "isn't initialized");
                return;
            } else if (!NetworkState.isConnected(context)) {
                connectionLost = true;
                listener.onRequestFailed(null, null, null, LoadingError.ConnectionError);
                return;
            } else if (Appodeal.paused || isDisabled() || settings.ConfigManager.getSegments().getSegment().isDisabled(adType)) {
                logFailedRequest(context, requestParams);
                return;
            }
            AdRequestType lastRequest = getLastRequest();
            if (lastRequest == null) {
                logMessage("Cache", String.format("isDebug: %s, isLoaded: %s, isLoading: %s", requestParams.isDebugEnabled(), false, false));
            } else {
                logMessage("Cache", String.format("isDebug: %s, isLoaded: %s, isLoading: %s", requestParams.isDebugEnabled(), lastRequest.isFromCache(), lastRequest.isLoadingActive()));
                // Before a new request replaces it, the previous request's current ad and
                // placement ads are recycled when the subclass allows it.
                if (shouldLoadCache()) {
                    Utils.recycle(lastRequest.getCurrentAd());
                    Utils.recycleAll(lastRequest.getAdsByPlacement().values());
                }
            }

            // The new request is appended and becomes loadingRequest before any network work, so
            // the callbacks and cancelStaleRequests see it as the active one.
            request = createRequest(requestParams);
            requests.add(request);
            loadingRequest = request;
            request.setLoading(this, true);
            request.setMainId(mainId);
            settings.ConfigManager.load(context);
            request.setServerData(settings.ConfigManager.getSegments().toJson());
            listener.onRequestStarted();

            // Reuse the cached waterfall while it hasn't expired
            if (!request.isValid() && lastRequestTime != 0 && !RequestUtils.isExpired(lastRequestTime, waterfallCacheTimeout)) {
                if (waterfallListener != null) {
                    // The shared waterfall is rebound to the newest request carrying this session
                    // id before being attached.
                    waterfallListener.setRequest(getRequestById(request.getSessionId()));
                    request.setWaterfallListener(waterfallListener);
                }
                fallbackPending = false;
                processRequest(request);
            } else {
                AdLoader
                        .create(context, this, request, requestParams)
                        .setCallback(new RequestCallback(request, getAdTypeName()))
                        .execute();
            }
            cancelStaleRequests();
        } catch (Exception e) {
            e.printStackTrace();
            Log.log(e);
            listener.onRequestFailed(request, null, null, LoadingError.InternalError);
        }
    }

    /**
     * Handles the server reply for one request; debugKey is the ad type name and is looked up as a
     * boolean in the response.
     */
    public class RequestCallback implements ResponseCallback {
        public final AdRequestType request;
        public final String debugKey;

        public RequestCallback(AdRequestType request, String debugKey) {
            this.request = request;
            this.debugKey = debugKey;
        }

        @Override
        public void onResponse(JSONObject json) {
            try {
                if (json == null) {
                    onError(LoadingError.RequestError);
                    return;
                }
                // Any of three conditions disables the type permanently: already disabled, a true
                // value under debugKey, or a segment that disables this ad type. No request-failed
                // callback reaches the listener in that case.
                if (disabled || json.optBoolean(debugKey) || settings.ConfigManager.getSegments().getSegment().isDisabled(adType)) {
                    disabled = true;
                    logMessage("Request Failed", "disabled");
                    Appodeal.onRequestFailed();
                } else if (json.has("ads") && json.has("main_id")) {
                    // Recording the time here is what lets load() reuse this waterfall for later
                    // requests until it expires.
                    lastRequestTime = System.currentTimeMillis();
                    afdValue = json.optInt("afd", 0);
                    if (json.has("main_id")) {
                        mainId = json.getString("main_id");
                    }
                    if (json.has("rri")) {
                        rriEnabled = json.optBoolean("rri");
                    }
                    if (json.has("waterfall_cache_timeout")) {
                        waterfallCacheTimeout = json.getInt("waterfall_cache_timeout");
                    }
                    onRequestData(json);
                    RequestUtils.saveResponse(json);
                    // A new waterfall built from this response replaces the previous one and is
                    // bound to no request until load() rebinds it.
                    waterfallListener = new Waterfall.Data(json, adType);
                    waterfallListener.setRequest(null);
                    request.setWaterfallListener(waterfallListener);
                    request.setMainId(mainId);
                    request.setServerData(settings.ConfigManager.getSegments().toJson());
                    // An already valid request that can cache only signals preload; one that
                    // cannot cache reports request start and initializes the "debug" network if
                    // present. An invalid request goes straight to processRequest.
                    if (request.isValid()) {
                        if (request.canCache() && Appodeal.preloadCallback != null) {
                            CommonUtils.post(new Runnable() {
                                @Override
                                public void run() {
                                    Appodeal.preloadCallback.onPreload();
                                }
                            });
                        } else {
                            CommonUtils.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppodealCallbacks callbacks = Appodeal.callbacks;
                                    if (callbacks != null) {
                                        callbacks.onRequestStart(getAdType().getNotifyType());
                                    }
                                }
                            });
                            AdNetwork adNetwork = networkManager.getNetwork("debug");
                            if (adNetwork != null) {
                                adNetwork.initialize(Appodeal.activity, new AdRequestParser(), new NetworkParams(request, null, InitParams.DEFAULT), new NetworkInitializationListener() {
                                    @Override
                                    public void onInitializationFailed(LoadingError error) {
                                    }

                                    @Override
                                    public void onInitializationFinished(Object status) {
                                    }
                                });
                            }
                        }
                    } else {
                        processRequest(request);
                    }
                } else {
                    if (json.has("message")) {
                        logMessage("Request Failed", json.getString("message"));
                    }
                    listener.onRequestFailed(request, null, null, LoadingError.RequestError);
                }
            } catch (Exception e) {
                Log.log(e);
                listener.onRequestFailed(request, null, null, LoadingError.InternalError);
            }
        }

        @Override
        public void onError(LoadingError error) {
            listener.onRequestFailed(request, null, null, error);
        }
    }

    /**
     * Default rule: a request is preloadable when it still holds cached offers.
     */
    public boolean isPreloadable(AdRequestType adRequest) {
        return adRequest.hasCachedOffers();
    }

    public boolean shouldLoadCache() {
        return true;
    }

    public abstract void onRequestData(JSONObject json);

    public abstract AdRequestType createRequest(RequestParamsType requestParams);

    /**
     * Core and maximum pool size are both twice the processor count, for example 8 threads on 4
     * cores. Because taskQueue is unbounded, extra tasks wait in the queue instead of creating
     * threads.
     */
    public final void createExecutor() {
        final int cores = Runtime.getRuntime().availableProcessors() * 2;
        executor = new ThreadPoolExecutor(
                cores, cores, 0L, TimeUnit.MICROSECONDS,
                taskQueue);
    }

    public void logFailedRequest(Context context, RequestParamsType adRequestParams) {
        logMessage("Request Failed", String.format("paused: %s, disabled: %s, disabled by segment: %s",
                Appodeal.paused, isDisabled(), settings.ConfigManager.getSegments().getSegment().isDisabled(adType)));
        Appodeal.onRequestFailed();
    }

    /**
     * Async commands go to the executor, and a request with positive priority is also processed
     * again at once. Non-async commands go through CommonUtils.post instead.
     */
    public final void runOrPost(AdRequestType request, Runnable command, boolean async) {
        if (async) {
            executor.submit(command);
            if (request.getPriority() > 0) {
                processRequest(request);
            }
        } else {
            CommonUtils.post(command);
        }
    }


    /**
     * Picks the next offer source: cached offers load as precache, loaded offers load normally,
     * and a request with neither fails with NoFill. Both load paths start from position 0 and
     * announce the request start first.
     */
    public final void processRequest(AdRequestType adRequest) {
        if (isPreloadable(adRequest)) {
            AppodealCallbacks callbacks = Appodeal.callbacks;
            if (callbacks != null) {
                callbacks.onRequestStart(getAdType().getNotifyType());
            }
            loadRequest(adRequest, 0, true, false);
        } else if (adRequest.hasLoadedOffers()) {
            AppodealCallbacks callbacks = Appodeal.callbacks;
            if (callbacks != null) {
                callbacks.onRequestStart(getAdType().getNotifyType());
            }
            loadRequest(adRequest, 0, false, false);
        } else {
            listener.onRequestFailed(adRequest, null, null, LoadingError.NoFill);
        }
    }

    /**
     * While an ad is on screen, the load is deferred by setting showPending, which tryShowNow
     * later consumes.
     */
    public void loadAdsByContext(Context context) {
        if (Appodeal.isShowing) {
            showPending = true;
        } else {
            doLoad(context);
        }
    }

    public abstract void doLoad(Context context);

    public void requestLoad() {
        loadAdsByContext(Appodeal.context);
    }

    /**
     * Default returns false, so loadRequest always goes on to build an ad object unless a subclass
     * overrides this.
     */
    public boolean canLoadFromNetwork(AdNetwork adNetwork, JSONObject json, String id, boolean isPrecache) {
        return false;
    }

    public boolean isAdBlocked(AdRequestType request, int position) {
        return false;
    }

    public int getRequestCount(AdRequestType request, AdObjectType adObject, boolean isPrecache) {
        return 1;
    }

    /**
     * Checks connectivity, a non-null request and the block hook before taking an offer. A missing
     * offer reports InternalError, and an ad unit with an empty id reports IncorrectAdunit.
     */
    public void loadRequest(AdRequestType request, int position, final boolean isPrecache, boolean skipNetworkPrecache) {
        if (!NetworkState.isConnected(Appodeal.context)) {
            listener.onRequestFailed(request, null, null, LoadingError.ConnectionError);
            return;
        } else if (request == null) {
            return;
        } else if (isAdBlocked(request, position)) {
            return;
        }
        JSONObject response = request.pollOffer(position, isPrecache, skipNetworkPrecache);
        if (response == null) {
            listener.onAdFailed(request, null, null, LoadingError.InternalError);
        } else {
            final AdUnit adUnit = AdRequestParser.parse(response, isPrecache);
            if (TextUtils.isEmpty(adUnit.getId())) {
                listener.onLoadError(request, null, LoadingError.IncorrectAdunit);
            } else {
                request.setLoading(this, true);
                request.addRequest(adUnit);
                try {
                    // With eCPM sorting on, a new unit whose eCPM is not higher than the current
                    // ad's is skipped and the loaded ad is kept. For example, a loaded ad at 2.5
                    // against a unit at 1.8, or at 2.5 against 2.5, is skipped.
                    if (isEcpmSortEnabled()) {
                        // Check with a loaded ad
                        final AdObjectType loaded = request.getCurrentAd();
                        if (loaded != null && Double.compare(loaded.getEcpm(), adUnit.getEcpm()) >= 0) {
                            logLoadResult("Load Skipped", adUnit, null);
                            request.setCurrentAd(loaded);
                            request.setFinalAdRequest(adUnit);
                            loaded.setPrecache(false);
                            listener.onLoadSkipped(request, loaded);
                            return;
                        }
                    }

                    // If every placement listed in "target_placements" already holds an ad, this
                    // unit is not loaded and the request is processed again. For example,
                    // ["a","b"] with both keys present gives count 2, which equals the array
                    // length. Each array entry is counted separately.
                    final JSONArray indexes = response.optJSONArray("target_placements");
                    if (indexes != null && indexes.length() > 0) {
                        int count = 0;
                        for (int i = 0; i < indexes.length(); i++) {
                            String index = indexes.optString(i);
                            if (request.getAdsByPlacement().containsKey(index)) {
                                count++;
                            }
                        }
                        if (count == indexes.length()) {
                            processRequest(request);
                            return;
                        }
                    }

                    // The network is looked up by the unit's status value; a missing adapter ends
                    // with AdapterNotFound.
                    AdNetwork adNetwork = networkManager.getNetwork(adUnit.getStatus());
                    if (canLoadFromNetwork(adNetwork, response, adUnit.getId(), skipNetworkPrecache)) {
                        request.setFinalAdRequest(adUnit);
                    } else if (adNetwork != null) {
                        final AdObjectType ad = createAdObject(request, adNetwork, adUnit);
                        if (ad != null) {
                            if (isAsyncPrecacheEnabled()) {
                                ad.setResponse(response);
                            }
                            // Loading proceeds only when price rules pass, and storage is ready or
                            // the device runs SDK 22 or lower. Storage must also be allowed, or
                            // the network must not need WRITE_EXTERNAL_STORAGE.
                            if (canShowAd(request, ad) && (Build.VERSION.SDK_INT <= 22 || ad.isStorageReady())
                                    && (ActivityUtils.isStorageAllowed(Appodeal.context)
                                    || !adNetwork.isPermissionRequired("android.permission.WRITE_EXTERNAL_STORAGE", request.getContext()))
                            ) {
                                // Precache ads join the ready set, while regular ads become the
                                // current ad; both are also tracked as active.
                                if (isPrecache) {
                                    request.addReady(ad);
                                } else {
                                    request.setCurrentAd(ad);
                                }
                                adNetwork.setLogging(Appodeal.getLogLevel() == Log.LogLevel.verbose);
                                request.addActive(ad);
                                // The load runs on the executor only when network precache is not
                                // skipped, the request cannot cache and the ad is async; in every
                                // other case it is posted.
                                runOrPost(request, createWaterfallCallback(request, ad, getRequestCount(request, ad, isPrecache)),
                                        !(skipNetworkPrecache || request.canCache() || !ad.isAsync()));
                                // Scheduled regardless of how the load turns out, and it fires
                                // onLoadError with TimeoutError after the ad's loading timeout.
                                CommonUtils.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onLoadError(request, ad, LoadingError.TimeoutError);
                                    }
                                }, ad.getLoadingTimeout());
                            } else {
                                listener.onAdFailed(request, ad, adUnit, LoadingError.NoFill);
                            }
                        } else {
                            listener.onAdFailed(request, null, adUnit, LoadingError.AdTypeNotSupportedInAdapter);
                        }
                    } else {
                        listener.onAdFailed(request, null, adUnit, LoadingError.AdapterNotFound);
                    }
                } catch (Exception e) {
                    Log.log(e);
                    listener.onAdFailed(request, null, adUnit, LoadingError.InternalError);
                }
            }
        }
    }

    /**
     * Wraps one ad's load: success reports price and id to the global callbacks before telling the
     * listener, and errors go straight to onLoadError.
     */
    public final WaterfallCallback<AdRequestType, ? extends AdObjectType> createWaterfallCallback(final AdRequestType request, final AdObjectType adObject, final int count) {
        return new WaterfallCallback<AdRequestType, AdObjectType>(request, adObject, count) {
            @Override
            public void onSuccess() {
                AppodealCallbacks callbacks = Appodeal.callbacks;
                if (callbacks != null) {
                    callbacks.onLoadFinish(AdRequestController.this.getAdType().getNotifyType(), adObject.getPrice(), adObject.getId());
                }
                listener.onLoaded(request, adObject);
            }

            @Override
            public void onError(LoadingError error) {
                listener.onLoadError(request, adObject, error);
            }
        };
    }

    public void logMessage(String tag, String message) {
        Log.log(getAdType().getDisplayName(), tag, message);
    }

    /**
     * Skipped entirely at log level none. With no unit and no error, the message passed on is
     * null.
     */
    public void logLoadResult(String tag, AdUnit adUnit, LoadingError loadingError) {
        if (Appodeal.getLogLevel() == Log.LogLevel.none) {
            return;
        }

        String message;
        if (adUnit == null) {
            message = loadingError == null ? null : String.format("%s (%s)", loadingError.toString().toUpperCase(), loadingError.getCode());
        } else {
            String id = adUnit.getId();
            // Long ids are cut to five characters plus "...", for example "abcdef12" becomes
            // "abcde...". The length test uses the trimmed id, but the cut is taken from the
            // untrimmed one.
            if (!TextUtils.isEmpty(id) && TextUtils.getTrimmedLength(id) > 5) {
                id = id.substring(0, 5) + "...";
            }
            if (loadingError == null) {
                message = String.format(Locale.ENGLISH, "%s - eCPM: %.2f, precache: %s, expTime: %s, id: %s", CommonUtils.statusName(adUnit.getStatus()), adUnit.getEcpm(), adUnit.isPrecache(), adUnit.getExpTime(), id);
            } else {
                message = String.format(Locale.ENGLISH, "%s - %s (%s) - eCPM: %.2f, precache: %s, expTime: %s, id: %s", CommonUtils.statusName(adUnit.getStatus()), loadingError.toString().toUpperCase(), loadingError.getCode(), adUnit.getEcpm(), adUnit.isPrecache(), adUnit.getExpTime(), id);
            }
        }
        logMessage(tag, message);
    }

    public boolean isFallbackPending() {
        return fallbackPending;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isEcpmSortEnabled() {
        return true;
    }

    public boolean isShowPending() {
        return showPending;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public AdRequestListener<AdObjectType, AdRequestType, ?> getListener() {
        return listener;
    }

    public AdRequestType getShowingRequest() {
        return showingRequest;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isLoadingRequest(AdRequestType r) {
        return loadingRequest != null && loadingRequest == r;
    }

    public boolean isShowingRequest(AdRequestType r) {
        return showingRequest != null && showingRequest == r;
    }

    public AdRequestType getLoadingRequest() {
        return loadingRequest;
    }

    /**
     * Returns the request created just before loadingRequest. It is null when loadingRequest is
     * first in the list, absent or null.
     */
    public AdRequestType getPreviousRequest() {
        AdRequestType previous = null;
        int index = requests.indexOf(loadingRequest);
        if (index > 0) {
            previous = requests.get(index - 1);
        }
        return previous;
    }

    public AdRequestType getLastRequest() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    public abstract AdObjectType createAdObject(AdRequestType adRequest, AdNetwork<?> adNetwork, AdUnit adUnit);

    public double getSegmentRatio() {
        return settings.ConfigManager.getSegments().getSegment().getRatio(getAdType());
    }

    public abstract void onShow(Activity activity);

    public void setShowingRequest(AdRequestType showingRequest) {
        this.showingRequest = showingRequest;
    }

    public int getAfdValue() {
        return afdValue;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    /**
     * Delegates to the request's price rules using the current adConfig and this ad type.
     */
    public boolean canShowAd(AdRequestType request, AdObjectType adObject) {
        return request.checkPriceRules(adObject, adConfig, adType);
    }

    /**
     * Compares the offer at the request's current index with the ad. A missing offer gives false,
     * and a missing "ecpm" key counts as 0.0.
     */
    public boolean hasHigherEcpm(AdRequestType request, AdObjectType adObject) {
        JSONObject json = request.getOffer(request.getCurrentIndex());
        return json != null && json.optDouble("ecpm", 0.0) > adObject.getEcpm();
    }

    public String getNetworkName() {
        return settings.AdConfig.getName(adConfig);
    }

    /**
     * Forwards the state to the current ad, every placement ad and every active ad. An ad present
     * in several of these sets is notified once per set.
     */
    public final void notifyRequestActivity(Activity activity, AppState state, AdRequestType request) {
        if (request != null) {
            boolean fullScreen = ActivityUtils.isFullScreen(activity);
            notifyAdActivity(activity, state, request.getCurrentAd(), fullScreen);
            for (Map.Entry<String, AdObjectType> entry : request.getAdsByPlacement().entrySet()) {
                notifyAdActivity(activity, state, entry.getValue(), fullScreen);
            }
            for (AdObjectType adObject : request.getActiveAds()) {
                notifyAdActivity(activity, state, adObject, fullScreen);
            }
        }
    }

    public final void notifyAdActivity(Activity activity, AppState state, AdObjectType adObject, boolean fullScreen) {
        if (adObject != null) {
            adObject.notifyActivity(activity, state, fullScreen);
        }
    }

    public void onAppStateChanged(Activity activity, AppState state) {
    }

    public void onConfigChanged(Configuration newConfig) {
    }

    /**
     * Only the two newest relevant requests are notified: the one before loadingRequest and the
     * last one in the list.
     */
    public final void onAppState(Activity activity, AppState state) {
        notifyRequestActivity(activity, state, getPreviousRequest());
        notifyRequestActivity(activity, state, getLastRequest());
    }

    public Long getLastLoadTime() {
        AdRequestType last = getLastRequest();
        // Returns the last load time of the newest request, or -1 when there are none.
        return last != null ? last.getLoadTimeOrDefault() : -1L;
    }

    public void setLastRequestTime(long lastRequestTime) {
        this.lastRequestTime = lastRequestTime;
    }

    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * Multiplies by growthFactor when the segment ratio is positive and by decayFactor otherwise,
     * then caps the result. For example, 5000 becomes 6000 with a positive ratio or 10000
     * otherwise, and repeated calls stop at 100000.
     */
    public void updateCacheSize() {
        double segmentRatio = getSegmentRatio();
        cacheSize = (int) (cacheSize * (segmentRatio > 0 ? growthFactor : decayFactor));
        if (cacheSize >= 100000) {
            cacheSize = 100000;
        }
    }

    /**
     * Connectivity callback: reloads only if load() had recorded a lost connection and caching is
     * enabled, clearing the flag first so it retries once.
     */
    @Override
    public void onResume() {
        if (connectionLost && isCacheEnabled()) {
            connectionLost = false;
            loadAdsByContext(Appodeal.context);
        }
    }

    /**
     * Reloads when initialized and either a load was deferred while an ad was showing, or this is
     * the first call with caching on. After that, only showPending can trigger it again.
     */
    public boolean tryShowNow() {
        if (initialized && (isShowPending() || (!shownOnce && isCacheEnabled()))) {
            shownOnce = true;
            showPending = false;
            requestLoad();
            return true;
        }
        return false;
    }

    /**
     * Registered in initialize(). Each event first notifies the ads of the newest requests and
     * then calls the subclass hook; configuration changes use Appodeal.activity because no
     * activity is supplied.
     */
    public final AppStateCallback lifecycleCallbacks = new AppStateCallback() {
        @Override
        public void onConfigChanged(Configuration newConfig) {
            AdRequestController.this.onAppState(Appodeal.activity, AppState.ConfChanged);
            AdRequestController.this.onConfigChanged(newConfig);
        }

        @Override
        public void onAppState(Activity activity, AppState appState) {
            AdRequestController.this.onAppState(activity, appState);
            AdRequestController.this.onAppStateChanged(activity, appState);
        }
    };
}
