/*
 * Drives one ad placement from load to display. load() gates on blocking conditions and the static
 * startup state, then reaches scheduleProfigCheck() either directly or through startup callbacks
 * registered by startLoading(). The scheduled check runs fetchProfig(), whose success leads to
 * handleProfig(), the ad fetch, handleAdResponse() and processAds(). show() later registers
 * dispatchEvent() for each ad key and hands the ads to a ShowAction. The ads list, adShowing,
 * ready, adListener and isDestroyed are shared across these steps and the asynchronous callbacks,
 * which read the listener through getAdListener() when they fire.
 */
package ads;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import events.AdEvent;
import scheduling.ScheduledTask;
import startup.AppState;
import startup.LoadState;
import startup.StartupCallback;

public final class AdController implements AdObserver {

    public final Context context;
    public final AppState appState;
    public final AdLoader adLoader;
    public final AdFetcher adFetcher;
    public final AdsConditionsChecker adsConditionsChecker;
    public final AppConfig appConfig;
    public final com.ogury.ed.internal.rG40gY1L0bA adType;
    public final AdEventTracker adEventTracker;
    public AdListener adListener;
    public OneArgFunction<? super AdEvent, NoResult> adEventCallback;
    /**
     * Set in show() and cleared in onAdClosed(); canShow() receives it, so a close is what lets a
     * later show() get past the check.
     */
    public boolean adShowing;
    /**
     * The pending profig check; it is cancelled before each reschedule and in destroy(), then
     * nulled on destroy.
     */
    public ScheduledTask profigCheckTask;
    /**
     * Read only by handleAdResponse(), so a fetch that completes after destroy() is dropped before
     * it can notify the listener or reload ads.
     */
    public boolean isDestroyed;
    public String placementId;
    /**
     * Starts true, drops to false once show() passes canShow(), and returns to true only when the
     * ad loader reports onLoaded().
     */
    public boolean ready;
    public AdRequest adRequest;
    public LoadState loadState;
    /**
     * Replaced in processAds(), shrunk by close, expiry and discard callbacks; show() registers
     * each ad's key and removeAllAds() unregisters them.
     */
    public List<Ad> ads;

    // Creates the companion instance when the class is initialized
    static {
        new Companion((byte) 0);
    }

    /**
     * Of the injected helpers, only those assigned below are kept. Initial state is an empty
     * placement id, an empty ad list, LoadState.DEFAULT and ready set to true.
     */
    public AdController(Context applicationContext,
                        AppState appState,
                        ShowHelper showHelper,
                        com.ogury.ed.internal.KcllDTuyEBogFwIdUlxQHrRw adStorage,
                        AdEventBus eventBus,
                        MraidEventRegistry adRegistry,
                        AdLoader adLoader,
                        AdFetcher adFetcher,
                        AdsConditionsChecker adsConditionsChecker,
                        AppConfig appConfig,
                        com.ogury.ed.internal.rG40gY1L0bA adType,
                        TaskScheduler profigScheduler,
                        AdEventTracker adEventTracker) {
        this.context = applicationContext;
        this.appState = appState;
        this.adLoader = adLoader;
        this.adFetcher = adFetcher;
        this.adsConditionsChecker = adsConditionsChecker;
        this.appConfig = appConfig;
        this.adType = adType;
        this.adEventTracker = adEventTracker;
        this.placementId = "";
        this.ads = new ArrayList();
        this.loadState = LoadState.DEFAULT;
        this.ready = true;
    }

    public AdController(Context context, AppState appState, com.ogury.ed.internal.rG40gY1L0bA adType) {
        this(context,
                appState,
                adType,
                new AdsConditionsChecker(context.getApplicationContext(),
                        new ConditionsHelper(),
                        new ConditionsValidator(),
                        adType
                ));
    }

    public AdController(Context context,
                        AppState appState,
                        com.ogury.ed.internal.rG40gY1L0bA adType,
                        AdsConditionsChecker adsConditionsChecker) {
        // Stores the application context rather than the caller's context, takes the shared
        // instances and the per-context loader and config, and creates a new fetcher and event
        // tracker for each controller.
        this(context.getApplicationContext(),
                appState,
                ShowHelper.INSTANCE,
                com.ogury.ed.internal.KcllDTuyEBogFwIdUlxQHrRw.nTwpqHKQu30GI,
                AdEventBus.INSTANCE,
                MraidEventRegistry.INSTANCE,
                AdLoader.Companion.getInstance(context),
                new AdFetcher(context),
                adsConditionsChecker,
                AppConfig.Companion.getInstance(context),
                adType,
                TaskScheduler.INSTANCE,
                new AdEventTracker());
    }

    public final void setPlacementId(String placementId) {
        NullChecks.checkParameter(placementId, "<set-?>");
        this.placementId = placementId;
    }

    /**
     * reference to [AdListener]
     */
    public final AdListener getAdListener() {
        return adListener;
    }

    public final boolean isReady() {
        return ready;
    }

    public final boolean isAdShowing() {
        return adShowing;
    }

    /**
     * Checks run in a fixed order. For example, if startup has already failed, the listener gets
     * STARTUP_FAILED and no callback is registered. If startup is under way, callbacks are queued.
     * If a start is required, the package name is validated first. Otherwise the profig check is
     * scheduled directly.
     */
    public final void load() throws PackageManager.NameNotFoundException {
        if (adsConditionsChecker.isLoadBlocked(adListener)) {
            return;
        }

        if (LoadState.hasFailed()) {
            AdListener adListener = this.adListener;
            if (adListener != null)
                adListener.onAdError(AdListener.STARTUP_FAILED);
            return;
        }

        if (LoadState.isStarted()) {
            startLoading();
            return;
        }

        if (AdsConditionsChecker.isStartRequired()) {
            validatePackageName();
            return;
        }
        scheduleProfigCheck();
    }

    /**
     * With an empty package name the listener gets INVALID_CONFIGURATION and startup is never
     * begun. Otherwise startup begins with that name and startLoading() registers for its outcome.
     */
    public final void validatePackageName() throws PackageManager.NameNotFoundException {
        String packageName = appConfig.getPackageName();
        if (packageName.length() == 0) {
            AdListener adListener = this.adListener;
            if (adListener != null)
                adListener.onAdError(AdListener.INVALID_CONFIGURATION);
            return;
        }

        LoadState.start(context, packageName);
        startLoading();
    }

    /**
     * Clearing adShowing lets canShow() accept a later show(). The closed ad is also removed so it
     * is not offered again.
     */
    @Override
    public final void onAdClosed(Ad ad) {
        NullChecks.checkParameter(ad, "ad");
        adShowing = false;
        ads.remove(ad);
    }

    /**
     * Reports AD_EXPIRED before dropping the ad. adShowing is left untouched.
     */
    @Override
    public final void onAdExpired(Ad ad) {
        NullChecks.checkParameter(ad, "ad");
        AdListener adListener = this.adListener;
        if (adListener != null)
            adListener.onAdError(AdListener.AD_EXPIRED);

        ads.remove(ad);
    }

    /**
     * Method to set the [AdListener]
     */
    public final void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public final void setAdEventCallback(OneArgFunction<? super AdEvent, NoResult> adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    /**
     * ShowHelper.prepare() runs even when canShow() refuses, in which case nothing else changes.
     */
    public final void show(ShowAction showAction) {
        NullChecks.checkParameter(showAction, "showAction");
        ShowHelper.prepare();

        if (adsConditionsChecker.canShow(adListener, adShowing, ads)) {
            ready = false;

            // The SHOW lifecycle event is posted before any ad key is registered or the show
            // action runs.
            AdEventBus.post(new LifecycleEvent("SHOW"));
            adShowing = true;
            List<Ad> adsToShow = ads;

            // For example, with three ads the tracker is told the count is 3, and three
            // registrations follow, one per ad key.
            adEventTracker.setAdCount(adsToShow.size());

            final class OnAdClosedReference extends BoundMethodReference implements NoArgFunction {
                OnAdClosedReference(AdController controller) {
                    super(0, controller, AdController.class, "onAdClosed", "onAdClosed()V");
                }

                @Override
                public final Object invoke() {
                    ((AdController) receiver).clearListeners();
                    return NoResult.INSTANCE;
                }
            }
            // When the tracker reports a close, clearListeners() runs; it unregisters every ad key
            // and drops the listener and event callback.
            adEventTracker.setOnAdClosed(new OnAdClosedReference(this));

            final class SendShowEventReference extends BoundMethodReference implements OneArgFunction {
                SendShowEventReference(AdController controller) {
                    super(1, controller, AdController.class, "sendShowEvent",
                            "sendShowEvent(Lio/presage/mraid/MraidEvent;)V");
                }

                @Override
                public final Object invoke(Object o) {
                    MraidEvent event = (MraidEvent) o;
                    NullChecks.checkParameter(event, "p1");
                    ((AdController) receiver).dispatchEvent(event);
                    return NoResult.INSTANCE;
                }
            }
            for (Ad ad : adsToShow) {
                // Events for this ad's key are routed to dispatchEvent(), which forwards them to
                // the tracker with the listener current at that moment.
                MraidEventRegistry.register(ad.getKey(), new SendShowEventReference(this));
            }

            showAction.show(context,
                    ListHelper.copy(adsToShow));
        }
    }

    /**
     * isDestroyed is set first so a fetch still in flight is ignored. Ad keys are unregistered
     * before the listeners are nulled, and the controller is unregistered from the loader before
     * the pending check is cancelled.
     */
    public final void destroy() {
        isDestroyed = true;
        removeAllAds();
        adLoader.unregister(this);
        TaskScheduler.cancel(profigCheckTask);

        adListener = null;
        adEventCallback = null;
        profigCheckTask = null;
    }

    /**
     * Each call adds another callback to loadState. onStarted continues into the profig check,
     * while failure and invalid configuration map to STARTUP_FAILED and INVALID_CONFIGURATION.
     */
    public final void startLoading() {
        loadState.addCallback(new StartupCallback() {
            @Override
            public void onFailed() {
                AdListener adListener = getAdListener();
                if (adListener != null)
                    adListener.onAdError(AdListener.STARTUP_FAILED);
            }

            @Override
            public void onStarted() {
                AdController.this.scheduleProfigCheck();
            }

            @Override
            public void onInvalidConfiguration() {
                AdListener adListener = getAdListener();
                if (adListener != null)
                    adListener.onAdError(AdListener.INVALID_CONFIGURATION);
            }
        });
    }

    /**
     * Validates every ad before storing anything. For example, with ads [A with content, B with
     * empty content], the listener gets onAdNotLoaded, this.ads keeps its previous value and the
     * loader is never called.
     */
    public final void processAds(List<Ad> ads) {
        for (Ad ad : ads) {
            if (ad.getContent().length() == 0) {
                AdListener adListener = this.adListener;
                if (adListener != null)
                    adListener.onAdNotLoaded();
                return;
            }
        }

        // The field is replaced before loading starts, so onAdDiscarded removes entries from this
        // new list.
        this.ads = ListHelper.copy(ads);
        adLoader.loadAds(this, ads, new AdsLoadCallback() {
            @Override
            public void onLoaded() {
                // Only a successful load restores ready.
                ready = true;
                AdListener adListener = getAdListener();
                if (adListener != null)
                    adListener.onAdLoaded();
            }

            @Override
            public void onLoadFailed() {
                AdListener adListener = getAdListener();
                if (adListener != null)
                    adListener.onAdError(AdListener.LOAD_FAILED);
            }

            @Override
            public void onAdDiscarded(Ad ad) {
                NullChecks.checkParameter(ad, "ad");
                AdController.this.ads.remove(ad);
            }
        });
    }

    /**
     * Cancelling the previous task first keeps repeated load() calls from leaving older checks
     * queued through this field.
     */
    public final void scheduleProfigCheck() {
        TaskScheduler.cancel(profigCheckTask);

        final class CheckProfigReference extends BoundMethodReference implements NoArgFunction {
            CheckProfigReference(AdController controller) {
                super(0, controller, AdController.class, "checkProfig", "checkProfig()V");
            }

            @Override
            public final Object invoke() {
                ((AdController) receiver).fetchProfig();
                return NoResult.INSTANCE;
            }
        }
        profigCheckTask = TaskScheduler.schedule(new CheckProfigReference(this));
    }

    /**
     * Wraps fetchProfigResponse() in a task. Any throwable becomes PROFIG_NOT_SYNCED, and a
     * result, including null, goes to handleProfig().
     */
    public final void fetchProfig() {
        final class ProfigResultCallback extends BaseLambda implements OneArgFunction {
            ProfigResultCallback() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                handleProfig((ProfigFullResponse) o);
                return NoResult.INSTANCE;
            }
        }
        final class ProfigErrorCallback extends BaseLambda implements OneArgFunction {
            ProfigErrorCallback() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                Throwable throwable = (Throwable) o;
                NullChecks.checkParameter(throwable, "it");
                AdListener adListener = getAdListener();
                if (adListener != null)
                    adListener.onAdError(AdListener.PROFIG_NOT_SYNCED);
                return NoResult.INSTANCE;
            }
        }
        final class ProfigReference extends BoundMethodReference implements NoArgFunction {
            ProfigReference(AdController controller) {
                super(0, controller, AdController.class, "getProfigAndSyncIfNeeded",
                        "getProfigAndSyncIfNeeded()Lio/presage/common/profig/data/ProfigFullResponse;");
            }

            @Override
            public final Object invoke() {
                return ((AdController) receiver).fetchProfigResponse();
            }
        }
        // fetchProfigResponse() rethrows failures unchecked, so they reach the onError handler
        // registered here.
        BackgroundTask.companion.fromCallable(new ProfigReference(this))
                .onError(new ProfigErrorCallback())
                .onSuccess(new ProfigResultCallback());
    }

    /**
     * A null response maps to PROFIG_NOT_SYNCED and a disabled one to AD_DISABLED. Only an enabled
     * response posts LOAD and starts the ad fetch with the current placementId and adRequest.
     */
    public final void handleProfig(ProfigFullResponse profigFullResponse) {
        if (profigFullResponse == null) {
            AdListener adListener = this.adListener;
            if (adListener != null)
                adListener.onAdError(AdListener.PROFIG_NOT_SYNCED);
            return;
        }

        if (!profigFullResponse.isEnabled()) {
            AdListener adListener = this.adListener;
            if (adListener != null)
                adListener.onAdError(AdListener.AD_DISABLED);
            return;
        }

        AdEventBus.post(new LifecycleEvent("LOAD"));

        final class AdResponseCallback extends BaseLambda implements OneArgFunction {
            AdResponseCallback() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                AdResponse adResponse = (AdResponse) o;
                NullChecks.checkParameter(adResponse, "adResponse");
                handleAdResponse(adResponse);
                return NoResult.INSTANCE;
            }
        }
        final class AdFetchErrorCallback extends BaseLambda implements OneArgFunction {
            AdFetchErrorCallback() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                Throwable throwable = (Throwable) o;
                NullChecks.checkParameter(throwable, "it");
                AdListener adListener = getAdListener();
                if (adListener != null)
                    adListener.onAdError(AdListener.LOAD_FAILED);
                return NoResult.INSTANCE;
            }
        }
        // A fetch error is reported as LOAD_FAILED, and a response goes to handleAdResponse().
        adFetcher.fetch(adType, appState, placementId, adRequest)
                .onError(new AdFetchErrorCallback())
                .onSuccess(new AdResponseCallback());
    }

    /**
     * There are three outcomes. After destroy() nothing happens. With at least one ad, the
     * listener gets onAdAvailable before loading starts. With none, it gets onAdNotAvailable and
     * the ad list is left unchanged.
     */
    public final void handleAdResponse(AdResponse adResponse) {
        if (isDestroyed)
            return;

        if (!adResponse.getAds().isEmpty()) {
            AdListener adListener = this.adListener;
            if (adListener != null)
                adListener.onAdAvailable();

            processAds(ListHelper.copy(adResponse.getAds()));
            return;
        }

        AdListener adListener = this.adListener;
        if (adListener != null)
            adListener.onAdNotAvailable();
    }

    /**
     * Reads the response through the first static call. If that yields null, the second call runs
     * once and the read is repeated. The result can still be null, which handleProfig() reports as
     * PROFIG_NOT_SYNCED.
     */
    public final ProfigFullResponse fetchProfigResponse() {
        try {
            ProfigFullResponse response = com.ogury.ed.internal.KcllDTuyEBogFwIdUlxQHrRw.u6LLhMQxuL3QNgyU6SLaR5Ut03HZ(context);

            if (response == null) {
                com.ogury.ed.internal.KcllDTuyEBogFwIdUlxQHrRw.MzHFpZD5IcUDA0q42OhlW(context);
                response = com.ogury.ed.internal.KcllDTuyEBogFwIdUlxQHrRw.u6LLhMQxuL3QNgyU6SLaR5Ut03HZ(context);
            }

            return response;
        } catch (Throwable throwable) {
            // The helper's return type lets this be written as a throw statement, so the compiler
            // accepts the method without a trailing return.
            throw rethrow(throwable);
        }
    }

    public final void clearListeners() {
        removeAllAds();
        adListener = null;
        adEventCallback = null;
    }

    /**
     * Only the event registrations are removed; the ads list itself is left as it is.
     */
    public final void removeAllAds() {
        for (Ad ad : ads) {
            MraidEventRegistry.unregister(ad.getKey());
        }
    }

    /**
     * The listener and callback are read at dispatch time, so events arriving after
     * clearListeners() or destroy() pass nulls to the tracker.
     */
    public final void dispatchEvent(MraidEvent event) {
        adEventTracker.handleEvent(event, adListener, adEventCallback);
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at runtime, so the original throwable is thrown
        // unchanged and no ClassCastException occurs.
        throw (T) thrown;
    }

    /**
     * Companion object
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
