/*
 * Chooses, loads and shows banner, interstitial and rewarded ads across AdMob, IronSource,
 * Appodeal and StartApp for the app's current activity, falling back from one network to the next.
 * init must run first: it fills adConfig from remote config, clears the ids of networks that may
 * not be used and initializes the SDKs, and later loaders and show calls are gated on those ids
 * being non-null. Banners go through setupBanners and a chain of failure fallbacks. Interstitials
 * are preloaded by startAdFlow or preloadInterstitials and shown by showAd in the fixed order
 * AdMob, IronSource, Appodeal, StartApp. SDK callbacks update the shared adShowing, pendingAdShow
 * and fullScreenAdShowing flags, and clicks and impressions are counted per network in Firestore
 * documents under adCTRs, while an AdMob click time kept in SharedPreferences suspends AdMob for a
 * configured number of minutes.
 */
package ads.manager;

import com.google.android.gms.tasks.Task;

import adsize.IronSourceAdSize;

import config.AdConfig;

import callbacks.AdCallback;
import callbacks.AdEventRelay;
import callbacks.RewardCallback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;

import com.MainActivity;
import com.MyApplication;
import com.ads.views.BannerLinearLayout;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.NonSkippableVideoCallbacks;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import errors.IronSourceAdError;

import listeners.IronSourceBannerListener;
import listeners.IronSourceInterstitialListener;
import listeners.IronSourceVideoListener;

import placements.RewardPlacement;

import free.qr.code.reader.barcode.scanner.v3.R;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.ConfigUtils;
import util.RandomUtil;

/**
 * Most methods dereference MyApplication.getInstance().getCurrentActivity() without a null check;
 * only logAdEvent, getReadyNetwork and showAd test it before use, so the others must run while an
 * activity is current.
 */
public class AdManager {

    /** Ad networks in priority order. */
    public static final List<String> networkOrder = Arrays.asList(
            "admob",
            "ironsource",
            "appodeal",
            "startapp");

    /**
     * StartApp rewarded ad object; loadStartAppRewarded replaces it only when it is null or not
     * ready, so a ready ad is kept across calls.
     */
    public StartAppAd startAppRewardedAd;
    /**
     * Loaded AdMob interstitial awaiting display; showAd and getReadyNetwork treat non-null as
     * ready, and it is set back to null when the ad is dismissed or a load fails, which also lets
     * loadAdMobInterstitial start a new load.
     */
    public InterstitialAd adMobInterstitial;
    /**
     * StartApp interstitial; showAd uses it only after isReady() is true, and
     * loadStartAppInterstitial replaces it when it is missing or not ready.
     */
    public StartAppAd startAppInterstitial;
    /**
     * Held so showSplashAd can skip creating a second dialog while one is showing, and so the
     * button handler can dismiss it.
     */
    public androidx.appcompat.app.AlertDialog splashDialog;
    /**
     * Loaded AdMob rewarded ad; a non-null value stops loadAdMobRewarded from starting another
     * load, and dismissal or a failed load sets it back to null.
     */
    public RewardedAd adMobRewardedAd;
    /**
     * Kept in a field so the dismissal handler can pass this same callback to the next
     * RewardedAd.load, giving each reloaded ad the same setup.
     */
    public RewardedAdLoadCallback rewardedLoadCallback;
    /**
     * Created and registered with the application at most once, because startAdFlow builds it only
     * while this field is null.
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Built by loadStartAppInterstitial together with each new StartApp interstitial and passed to
     * the StartApp show call in showAd, so StartApp display events reach adEventRelay.
     */
    public AdDisplayListener startAppDisplayListener;
    /**
     * Kept so the dismissal handler reloads with this same callback, which repeats the full setup
     * for each newly loaded interstitial.
     */
    public InterstitialAdLoadCallback interstitialLoadCallback;
    /**
     * Filled by init; a null id for a network means no loader, banner step or show path uses that
     * network.
     */
    public final AdConfig adConfig = new AdConfig();
    /**
     * Replaced with a fresh instance each time an AdMob interstitial or rewarded ad loads; each
     * full-screen callback copies the instance current at its load, so the register and unregister
     * calls for one ad act on the same object.
     */
    public RewardCallback rewardListener = new RewardCallback();
    /**
     * Holds the main, interstitial, reward, resume and exit callbacks; interstitial events go to
     * whichever of its primary to quaternary listeners is first non-null.
     */
    public final AdEventRelay adEventRelay = new AdEventRelay();
    /**
     * Counts MainActivity starts between resume splash ads. With a frequency of 3 and the initial
     * 1, the first start takes it to 2, the second to 3, and the third finds 3, shows the splash
     * and resets it to 1.
     */
    public long adShowCount = 1L;

    /**
     * Set once Appodeal interstitial callbacks are installed, so repeated preloads and ad flows do
     * not register them again.
     */
    public boolean interstitialCallbacksRegistered = false;
    /**
     * True while a full-screen ad is on screen; it suppresses splash ads, the resume counter and
     * Appodeal loaded events. Appodeal close callbacks leave it set, so for Appodeal it is cleared
     * by the MainActivity start handler together with pendingAdShow.
     */
    public boolean adShowing = false;
    /**
     * Set with adShowing only when an Appodeal interstitial or video is shown; the next
     * MainActivity start seen by startAdFlow's lifecycle callbacks clears both flags.
     */
    public boolean pendingAdShow = false;
    /**
     * Set only while an IronSource interstitial is on screen; while it is true
     * loadIronSourceInterstitial does nothing, so the global IronSource listener is not replaced
     * mid-show.
     */
    public boolean fullScreenAdShowing = false;

    // Re-enables a network once it has collected more impressions than the threshold since its last click.
    private void onCtrDocumentLoaded(long maxImpressions, String network, Task task) {
        // Runs when the Firestore read started by checkNetworkCtr completes. With a threshold of
        // 14, a stored count of 15 re-enables the network and 14 leaves it as it is; a failed read
        // is only logged and changes nothing.
        if (task.isSuccessful()) {
            DocumentSnapshot document = (DocumentSnapshot) task.getResult();
            // A missing document counts as zero impressions, so the network is not re-enabled for
            // any threshold of zero or more.
            long impressions = 0L;
            if (document.exists()) {
                Log.d("ADCTR", "DocumentSnapshot data: " + document.getData());
                impressions = (Long) document.getData().get("impressions");
            }
            if (impressions > maxImpressions) {
                setNetworkEnabled(network, true);
            }
        } else {
            Log.e("ADCTR", "get failed with ", task.getException());
        }
    }

    // True when network ranks before otherNetwork in networkOrder (or otherNetwork is unknown).
    public static boolean isHigherPriority(String id, String network, String otherNetwork) {
        // Worked cases: an id with "admob" against "appodeal" gives indices 0 and 2, so true;
        // "startapp" against "ironsource" gives 3 and 1, so false; an unlisted network against a
        // listed one is false. A null id is always false, while a null network with a non-null id
        // is true.
        boolean result = false;
        if (id != null) {
            if (network != null) {
                int otherIndex = networkOrder.indexOf(otherNetwork);
                if (otherIndex != -1) {
                    int index = networkOrder.indexOf(network);
                    if (index == -1 || index >= otherIndex) {
                        return result;
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * The splash button starts showAd before dismissing the dialog; the dialog closes whether or
     * not any network had an ad ready.
     */
    private void onSplashAdButtonClicked(View view) {
        MyApplication.getInstance().getAdManager().showAd();
        splashDialog.dismiss();
    }

    /**
     * Forwards an AdMob reward to the relay's reward callback, if one is set.
     */
    private void onUserEarnedReward(RewardItem rewardItem) {
        if (adEventRelay.getRewardCallback() != null) {
            adEventRelay.getRewardCallback().onRewardEarned();
        }
    }

    // Impressions are counted up; a click resets the counter.
    public static void updateImpressionCount(String event, DocumentReference adCTRQuery, Task task) {
        // Called after the network's counter document is read. For IMPRESSION a stored 4 becomes 5
        // and a missing document becomes 1; any other event, such as CLICK, writes 0. A failed
        // read is only logged and nothing is written.
        if (task.isSuccessful()) {
            DocumentSnapshot document = (DocumentSnapshot) task.getResult();
            boolean isImpression = "IMPRESSION".equals(event);
            long impressions = 1L;
            if (isImpression) {
                if (document.exists()) {
                    Log.d("ADCTR", "DocumentSnapshot data: " + document.getData());
                    impressions = 1L + (Long) document.getData().get("impressions");
                }
            } else {
                impressions = 0L;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("impressions", impressions);
            // set() replaces the whole document, so impressions is the only field it keeps.
            adCTRQuery.set(data);
        } else {
            Log.e("ADCTR", "get failed with ", task.getException());
        }
    }

    /**
     * Uses the current activity's width in dp, so the anchored adaptive banner spans the full
     * screen width in the current orientation.
     */
    public AdSize getAdMobBannerSize() {
        int adWidth = MyApplication.getInstance().getCurrentActivity().getResources().getConfiguration().screenWidthDp;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MyApplication.getInstance().getCurrentActivity(), adWidth);
    }

    /**
     * Stores the callback as the relay's interstitial callback, then starts a load for every
     * network with an id. Unlike startAdFlow it does not skip AdMob during a click lockout, and it
     * reports no count.
     */
    public void preloadInterstitials(AdCallback callback) {
        adEventRelay.setInterstitialCallback(callback);
        if (adConfig.getAdMobInterstitialId() != null) {
            loadAdMobInterstitial();
        }
        if (adConfig.getIronSourceId() != null) {
            loadIronSourceInterstitial();
        }
        if (adConfig.getAppodealId() != null) {
            setupAppodealInterstitial();
        }
        if (adConfig.getStartAppId() != null) {
            loadStartAppInterstitial();
        }
    }

    /**
     * Second step of the banner chain: a failed IronSource banner falls back to Appodeal. It does
     * not check the IronSource id itself, so callers decide when IronSource applies.
     */
    public final void loadIronSourceBanner() {
        IronSourceBannerLayout banner = IronSource.createBanner(MyApplication.getInstance().getCurrentActivity(), IronSourceAdSize.BANNER);
        banner.setBannerListener(new IronSourceBannerListener() {

            @Override
            public void onBannerAdLoaded() {
                // Looks the slot up when the banner arrives, in whichever activity is current
                // then; if that activity has no such slot the banner is not added.
                RelativeLayout bannerView = MyApplication.getInstance().getCurrentActivity().findViewById(R.id.bannerView);
                if (bannerView != null) {
                    bannerView.addView(banner);
                }
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceAdError error) {
                loadAppodealBanner();
            }

            @Override
            public void onBannerAdClicked() {
            }
        });
        IronSource.loadBanner(banner);
    }

    /**
     * Returns true while the last saved AdMob click lies inside the lockout window. With 30
     * minutes and a click 10 minutes ago the click is after the cutoff, so true; 40 minutes after
     * the click it is false. A lockout of 0 or no saved click (stored as 0) gives false.
     */
    public boolean isAdMobRecentlyClicked() {
        long minutes = adConfig.getAdMobLockdownMinutes();
        if (minutes > 0L) {
            long clickedTime = getAdMobClickedTime();
            if (clickedTime != 0L) {
                Date clickDate = new Date(clickedTime);
                Date cutoffDate = new Date(new Date().getTime() - minutes * 60000L);
                return clickDate.after(cutoffDate);
            }
        }
        return false;
    }

    /**
     * Prepares the banner container and loads a banner from the first configured network. The
     * current activity must contain bannerContainer, bannerView and appodealBannerView, since none
     * of these lookups is null-checked.
     */
    public void setupBanners() {
        // Randomly disable clicks on the banner area for the configured share of sessions
        boolean preventAllBannerClicks = RandomUtil.nextInt(1, 100) <= adConfig.getBannerClickBlockPercent();
        BannerLinearLayout bannerContainer = MyApplication.getInstance().getCurrentActivity().findViewById(R.id.bannerContainer);
        bannerContainer.setDisableAllClicks(preventAllBannerClicks);
        // The prevent time comes straight from the bannerPreventTime remote setting and is passed
        // on unchanged.
        bannerContainer.setPreventTimeMillis(adConfig.getBannerPreventTime());
        // One listener is shared by both slots, so the container hears of each banner view added
        // by any network, including the Appodeal slot.
        ViewGroup.OnHierarchyChangeListener hierarchyListener = new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewAdded(View parent, View child) {
                bannerContainer.onBannerViewAdded();
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        };
        ViewGroup bannerView = MyApplication.getInstance().getCurrentActivity().findViewById(R.id.bannerView);
        ViewGroup appodealBannerView = MyApplication.getInstance().getCurrentActivity().findViewById(R.id.appodealBannerView);
        bannerView.setOnHierarchyChangeListener(hierarchyListener);
        appodealBannerView.setOnHierarchyChangeListener(hierarchyListener);
        // AdMob is skipped while its click lockout is active; the first network with an id starts
        // the chain, and load failures then fall forward through IronSource, Appodeal and
        // StartApp.
        if (adConfig.getAdMobBannerId() != null && !isAdMobRecentlyClicked()) {
            loadAdMobBanner();
        } else if (adConfig.getIronSourceId() != null) {
            loadIronSourceBanner();
        } else if (adConfig.getAppodealId() != null) {
            loadAppodealBanner();
        } else if (adConfig.getStartAppId() != null) {
            loadStartAppBanner();
        }
    }

    /**
     * Does nothing when no activity is current or CTR tracking is off. A CLICK disables that
     * network in adConfig at once, before the asynchronous Firestore read and write update the
     * network's counter document.
     */
    public void logAdEvent(String event, String network) {
        if (MyApplication.getInstance().getCurrentActivity() != null && adConfig.isCtrTrackingEnabled()) {
            if ("CLICK".equals(event)) {
                setNetworkEnabled(network, false);
            }
            // One document per network name under adCTRs; the names passed here must match those
            // checkNetworkCtr reads for the counts to be used.
            DocumentReference adCTRQuery = MyApplication.getInstance().getFirestore().collection("adCTRs").document(network);
            adCTRQuery.get().addOnCompleteListener(task -> updateImpressionCount(event, adCTRQuery, task));
        }
    }

    /**
     * Third step of the banner chain; without an Appodeal id it goes straight to StartApp.
     */
    public final void loadAppodealBanner() {
        if (adConfig.getAppodealId() != null) {
            // Appodeal places its banner in the separate appodealBannerView slot, not in the
            // bannerView used by the other networks.
            Appodeal.setBannerViewId(R.id.appodealBannerView);
            // The callbacks are installed before cache() below starts loading, so the result of
            // that load reaches them.
            Appodeal.setBannerCallbacks(new BannerCallbacks() {

                @Override
                public void onBannerFailedToLoad() {
                    Log.e("APPODEAL", "onBannerFailedToLoad");
                    loadStartAppBanner();
                }

                @Override
                public void onBannerLoaded(int height, boolean isPrecache) {
                    // Shows the Appodeal banner, then hides bannerView so only the Appodeal slot
                    // is visible.
                    Appodeal.show(MyApplication.getInstance().getCurrentActivity(), 64);
                    if (MyApplication.getInstance().getCurrentActivity().findViewById(R.id.bannerView) != null) {
                        MyApplication.getInstance().getCurrentActivity().findViewById(R.id.bannerView).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onBannerShowFailed() {
                    Log.e("APPODEAL", "onBannerShowFailed");
                }

                @Override
                public void onBannerClicked() {
                }

                @Override
                public void onBannerExpired() {
                }

                @Override
                public void onBannerShown() {
                }
            });
            // init turns off Appodeal autocache for this same type value, so loading of the banner
            // rests on this explicit call.
            Appodeal.cache(MyApplication.getInstance().getCurrentActivity(), 4);
        } else {
            loadStartAppBanner();
        }
    }

    /**
     * Stores the callback as the relay's reward callback before any loader runs, because
     * loadStartAppRewarded reads it at once and skips loading when it is null.
     */
    public void preloadRewardedAds(AdCallback callback) {
        adEventRelay.setRewardCallback(callback);
        if (adConfig.getAdMobRewardedId() != null) {
            loadAdMobRewarded();
        }
        if (adConfig.getIronSourceId() != null) {
            setupIronSourceRewarded();
        }
        if (adConfig.getAppodealId() != null) {
            setupAppodealVideo();
        }
        if (adConfig.getStartAppId() != null) {
            loadStartAppRewarded();
        }
    }

    /**
     * Sets only the relay's main callback; no ad is loaded.
     */
    public void setAdListener(AdCallback callback) {
        adEventRelay.setMainCallback(callback);
    }

    /**
     * Installs Appodeal's global interstitial callbacks once and starts no load itself; events are
     * forwarded to the relay, and clicks and impressions are also logged to Firestore and
     * analytics.
     */
    public final void setupAppodealInterstitial() {
        if (!interstitialCallbacksRegistered) {
            interstitialCallbacksRegistered = true;
            Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {

                @Override
                public void onInterstitialClicked() {
                    // Logging the click first also disables Appodeal in adConfig when CTR tracking
                    // is on.
                    logAdEvent("CLICK", "appodeal");
                    MyApplication.getInstance().getAnalytics().logEvent("INTER_CLICKED", null);
                    // Only the first non-null listener of primary, secondary, tertiary and
                    // quaternary receives the event; every interstitial callback in this class
                    // uses the same order.
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdClicked();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdClicked();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdClicked();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdClicked();
                    }
                }

                @Override
                public void onInterstitialClosed() {
                    // Posts the close event to the main looper with a 1 ms delay instead of
                    // calling listeners inside the SDK callback.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (adEventRelay.getPrimaryListener() != null) {
                            adEventRelay.getPrimaryListener().onAdClosed();
                        } else if (adEventRelay.getSecondaryListener() != null) {
                            adEventRelay.getSecondaryListener().onAdClosed();
                        } else if (adEventRelay.getTertiaryListener() != null) {
                            adEventRelay.getTertiaryListener().onAdClosed();
                        } else if (adEventRelay.getQuaternaryListener() != null) {
                            adEventRelay.getQuaternaryListener().onAdClosed();
                        }
                    }, 1L);
                }

                @Override
                public void onInterstitialFailedToLoad() {
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdFailedToLoad();
                    }
                }

                @Override
                public void onInterstitialLoaded(boolean isPrecache) {
                    // Loaded events are dropped while a full-screen ad is showing, so no listener
                    // reacts to a new ad in the middle of another.
                    if (!adShowing) {
                        if (adEventRelay.getPrimaryListener() != null) {
                            adEventRelay.getPrimaryListener().onAdLoaded();
                        } else if (adEventRelay.getSecondaryListener() != null) {
                            adEventRelay.getSecondaryListener().onAdLoaded();
                        } else if (adEventRelay.getTertiaryListener() != null) {
                            adEventRelay.getTertiaryListener().onAdLoaded();
                        } else if (adEventRelay.getQuaternaryListener() != null) {
                            adEventRelay.getQuaternaryListener().onAdLoaded();
                        }
                    }
                }

                @Override
                public void onInterstitialShowFailed() {
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdShowFailed();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdShowFailed();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdShowFailed();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdShowFailed();
                    }
                }

                @Override
                public void onInterstitialShown() {
                    adShowing = true;
                    // pendingAdShow marks that adShowing must be cleared by the next MainActivity
                    // start, since onInterstitialClosed here leaves it set.
                    pendingAdShow = true;
                    logAdEvent("IMPRESSION", "appodeal");
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdShown();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdShown();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdShown();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdShown();
                    }
                }

                @Override
                public void onInterstitialExpired() {
                }
            });
        }
    }

    /**
     * Passes null to each requested preload, so the relay receives null in place of an
     * interstitial or reward callback; only the requested kinds are loaded.
     */
    public void setupAdFlowFallback(boolean forInterstitial, boolean forRewarded) {
        if (forInterstitial) {
            preloadInterstitials(null);
        }
        if (forRewarded) {
            preloadRewardedAds(null);
        }
    }

    /**
     * Does nothing unless a splash on open, on exit or on resume is configured. Otherwise it
     * stores the callback, hooks MainActivity starts for resume splashes, starts interstitial
     * loads, reports their count and, for exit splashes, takes over the back button.
     */
    public void startAdFlow(AdCallback callback) {
        if (adConfig.isSplashOnOpen() || adConfig.isSplashOnExit() || adConfig.getSplashOnResumeFreq() > 0L) {
            adEventRelay.setMainCallback(callback);
            if (lifecycleCallbacks == null) {
                lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // Any destroyed activity resets the counter to 0, so the next resume
                        // splash needs one more start than usual; with a frequency of 3 it appears
                        // on the fourth MainActivity start.
                        adShowCount = 0L;
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        // Only MainActivity starts count; other activities neither advance the
                        // counter nor clear the ad flags.
                        if (activity instanceof MainActivity) {
                            if (!adShowing) {
                                if (adConfig.getSplashOnResumeFreq() > 0L) {
                                    // Show the splash ad on every n-th return to the main screen
                                    if (adShowCount == adConfig.getSplashOnResumeFreq()) {
                                        // The resume callback exists only until its splash
                                        // finishes, when it removes itself from the relay.
                                        adEventRelay.setResumeCallback(new AdCallback() {

                                            @Override
                                            public void onSplashFinished() {
                                                adEventRelay.setResumeCallback(null);
                                            }
                                        });
                                        // showSplashAd may still show nothing, for example when no
                                        // network is ready, yet the counter is reset to 1 either
                                        // way.
                                        MyApplication.getInstance().getAdManager().showSplashAd();
                                        adShowCount = 1L;
                                    } else {
                                        adShowCount++;
                                    }
                                }
                            } else if (adShowing && pendingAdShow) {
                                // Clearing both flags here ends the showing state left behind by
                                // Appodeal's close callbacks, which do not reset adShowing.
                                pendingAdShow = false;
                                adShowing = false;
                            }
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }
                };
                // Registered on the application, so these callbacks see every activity's lifecycle
                // from now on.
                MyApplication.getInstance().registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            // Counts the networks whose interstitial load was started; for example the callback
            // receives 2 when only AdMob and StartApp have ids and AdMob is not locked out.
            int adCount = 0;
            // AdMob is left out during a click lockout, unlike in preloadInterstitials.
            if (adConfig.getAdMobInterstitialId() != null && !isAdMobRecentlyClicked()) {
                loadAdMobInterstitial();
                adCount++;
            }
            if (adConfig.getIronSourceId() != null) {
                loadIronSourceInterstitial();
                adCount++;
            }
            if (adConfig.getAppodealId() != null) {
                setupAppodealInterstitial();
                adCount++;
            }
            if (adConfig.getStartAppId() != null) {
                loadStartAppInterstitial();
                adCount++;
            }
            if (callback != null) {
                callback.onAdCount(adCount);
            }
            // The back handler is installed only when at least one network is loading and exit
            // splashes are on; it is enabled from creation and tied to the current activity's
            // lifecycle.
            if (adCount > 0 && adConfig.isSplashOnExit()) {
                MyApplication.getInstance().getCurrentActivity().getOnBackPressedDispatcher().addCallback(MyApplication.getInstance().getCurrentActivity(),
                        new OnBackPressedCallback(true) {

                            @Override
                            public void handleOnBackPressed() {
                                // Fragments are popped first, so the exit ad only runs when the
                                // back stack is empty; an exception from the pop is swallowed.
                                if (MyApplication.getInstance().getCurrentActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                    try {
                                        MyApplication.getInstance().getCurrentActivity().getSupportFragmentManager().popBackStackImmediate();
                                    } catch (Exception e) {
                                    }
                                } else {
                                    // The exit callback asks for confirmation only after the ad is
                                    // shown, and removes itself from the relay when the ad closes.
                                    adEventRelay.setExitCallback(new AdCallback() {

                                        @Override
                                        public void onAdShown() {
                                            try {
                                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MyApplication.getInstance().getCurrentActivity());
                                                builder.setTitle(R.string.dialog_exit_title);
                                                builder.setMessage(R.string.dialog_exit_text);
                                                // OK finishes the current activity; Cancel only
                                                // closes the dialog and leaves the app open.
                                                builder.setPositiveButton(R.string.ok, (dialog, which) -> MyApplication.getInstance().getCurrentActivity().finish());
                                                builder.setNegativeButton(R.string.cancel, null);
                                                builder.show();
                                            } catch (Exception e) {
                                            }
                                        }

                                        @Override
                                        public void onAdClosed() {
                                            adEventRelay.setExitCallback(null);
                                        }
                                    });
                                    // When no network could show an ad, the activity finishes at
                                    // once without a dialog.
                                    if (!showAd()) {
                                        MyApplication.getInstance().getCurrentActivity().finish();
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Returns the name of the network showAd would try first, in the same order, or null when none
     * is ready or no activity is current; showSplashAd uses it only as a yes or no test.
     */
    public String getReadyNetwork() {
        if (MyApplication.getInstance().getCurrentActivity() != null && adConfig != null) {
            // A held AdMob interstitial counts as ready without any SDK check, except during a
            // click lockout.
            if (adMobInterstitial != null && !isAdMobRecentlyClicked()) {
                return "admob";
            }
            if (adConfig.getIronSourceId() != null && IronSource.isInterstitialReady()) {
                return "ironsource";
            }
            // Asks Appodeal about the same type value that showAd passes to Appodeal.show.
            if (adConfig.getAppodealId() != null && Appodeal.isLoaded(3)) {
                return "appodeal";
            }
            if (adConfig.getStartAppId() != null) {
                if (startAppInterstitial != null && startAppInterstitial.isReady()) {
                    return "startapp";
                }
            }
        }
        return null;
    }

    /**
     * Shows the first ready network in priority order and returns true when a show call was made,
     * without waiting for the ad to appear; it returns false when no activity is current or no
     * network is ready.
     */
    public boolean showAd() {
        MainActivity activity = MyApplication.getInstance().getCurrentActivity();
        boolean success = true;
        boolean shown = false;
        if (activity != null && adConfig != null) {
            // Only one network is used per call, because each later test also requires shown to be
            // false.
            if (adMobInterstitial != null && !isAdMobRecentlyClicked()) {
                adMobInterstitial.show(MyApplication.getInstance().getCurrentActivity());
                shown = true;
            }
            if (!shown && adConfig.getIronSourceId() != null && IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
                shown = true;
            }
            if (!shown && adConfig.getAppodealId() != null && Appodeal.isLoaded(3)) {
                Appodeal.show(MyApplication.getInstance().getCurrentActivity(), 3);
                shown = true;
            }
            if (!shown) {
                // StartApp is the last resort and returns true at once; this branch checks only
                // the ad object, not the StartApp id.
                if (startAppInterstitial != null && startAppInterstitial.isReady()) {
                    startAppInterstitial.showAd(startAppDisplayListener);
                    return success;
                }
            }
            // Reached only when StartApp was not shown; shown tells whether one of the first three
            // networks was used.
            success = shown;
        } else {
            success = false;
        }
        return success;
    }

    public boolean isFullScreenAdShowing() {
        return adConfig.isSplashOnOpen();
    }

    /**
     * Installs Appodeal's global non-skippable video callbacks and starts no load; the reward is
     * granted when the video finishes, and closing only notifies the reward callback.
     */
    public final void setupAppodealVideo() {
        Appodeal.setNonSkippableVideoCallbacks(new NonSkippableVideoCallbacks() {

            @Override
            public void onNonSkippableVideoClosed(boolean finished) {
                if (adEventRelay.getRewardCallback() != null) {
                    adEventRelay.getRewardCallback().onAdClosed();
                }
            }

            @Override
            public void onNonSkippableVideoFinished() {
                if (adEventRelay.getRewardCallback() != null) {
                    adEventRelay.getRewardCallback().onRewardEarned();
                }
            }

            @Override
            public void onNonSkippableVideoShown() {
                // Marks the showing state for the MainActivity start handler to clear, because the
                // close callback here leaves adShowing set.
                adShowing = true;
                pendingAdShow = true;
            }

            @Override
            public void onNonSkippableVideoExpired() {
            }

            @Override
            public void onNonSkippableVideoFailedToLoad() {
            }

            @Override
            public void onNonSkippableVideoLoaded(boolean isPrecache) {
            }

            @Override
            public void onNonSkippableVideoShowFailed() {
            }
        });
    }

    /**
     * Reads the network's counter document asynchronously; onCtrDocumentLoaded re-enables the
     * network later if the count is above maxImpressions.
     */
    public final void checkNetworkCtr(long maxImpressions, String network) {
        MyApplication.getInstance().getFirestore().collection("adCTRs").document(network).get()
                .addOnCompleteListener(task -> onCtrDocumentLoaded(maxImpressions, network, task));
    }

    public final void loadStartAppRewarded() {
        // A ready ad is kept; otherwise a new StartAppAd replaces the field even when the load
        // below is skipped.
        if (startAppRewardedAd == null || !startAppRewardedAd.isReady()) {
            startAppRewardedAd = new StartAppAd(MyApplication.getInstance().getCurrentActivity());
            // Without a reward callback nothing is loaded, so preloadRewardedAds sets the callback
            // before calling this.
            if (adEventRelay.getRewardCallback() != null) {
                // The method reference evaluates getRewardCallback() now, so this ad keeps
                // rewarding the callback present at load time even if the relay's callback changes
                // later.
                startAppRewardedAd.setVideoListener(adEventRelay.getRewardCallback()::onRewardEarned);
                new AdDisplayListener() {

                    @Override
                    public void adDisplayed(Ad ad) {
                        adShowing = true;
                    }

                    @Override
                    public void adHidden(Ad ad) {
                        adShowing = false;
                        startAppRewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO);
                    }

                    @Override
                    public void adClicked(Ad ad) {
                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {
                    }
                };
                new AdDisplayListener() {

                    @Override
                    public void adClicked(Ad ad) {
                        logAdEvent("CLICK", "startapp");
                        MyApplication.getInstance().getAnalytics().logEvent("INTER_CLICKED", null);
                    }

                    @Override
                    public void adDisplayed(Ad ad) {
                        adShowing = true;
                        logAdEvent("IMPRESSION", "startapp");
                    }

                    @Override
                    public void adHidden(Ad ad) {
                        adShowing = false;
                        if (adEventRelay.getRewardCallback() != null) {
                            adEventRelay.getRewardCallback().onRewardEarned();
                        }
                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {
                    }
                };
                startAppRewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO);
            }
        }
    }

    /**
     * Reads the last AdMob click time in milliseconds from the SETTINGS preferences; 0 means no
     * click was saved.
     */
    public long getAdMobClickedTime() {
        return MyApplication.getInstance().getCurrentActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getLong("ADMOB_CLICKED", 0L);
    }

    /**
     * First step of the banner chain; it re-checks the id and the click lockout, so direct callers
     * get the same gating as setupBanners.
     */
    public final void loadAdMobBanner() {
        if (this.adConfig.getAdMobBannerId() != null && !isAdMobRecentlyClicked()) {
            View bannerView = MyApplication.getInstance().getCurrentActivity().findViewById(R.id.bannerView);
            if (bannerView != null) {
                // The AdView is sized and given its unit id before loadAd, as AdMob requires both
                // before a load.
                AdView adView = new AdView(MyApplication.getInstance().getCurrentActivity());
                adView.setAdSize(getAdMobBannerSize());
                adView.setAdUnitId(this.adConfig.getAdMobBannerId());
                ((RelativeLayout) bannerView).addView(adView);
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed AdMob banner falls back to IronSource.
                        loadIronSourceBanner();
                    }

                    @Override
                    public void onAdOpened() {
                        // An opened banner is treated as a click: saving the time starts the
                        // lockout that isAdMobRecentlyClicked checks.
                        saveAdMobClick();
                        MyApplication.getInstance().getAnalytics().logEvent("ADMOB_BANNER_CLICKED", null);
                        // With a lockout configured, the AdMob view is hidden and an IronSource
                        // banner is loaded at once, so the slot keeps a banner during the lockout.
                        if (adConfig.getAdMobLockdownMinutes() > 0L) {
                            adView.setVisibility(View.GONE);
                            loadIronSourceBanner();
                        }
                    }
                });
                adView.loadAd(buildAdRequest());
            }
        }
    }

    /**
     * Last step of the banner chain; a failed load is only logged and no other network is tried.
     */
    public final void loadStartAppBanner() {
        if (adConfig.getStartAppId() != null) {
            new Banner(MyApplication.getInstance().getCurrentActivity(), new BannerListener() {

                @Override
                public void onFailedToReceiveAd(View view) {
                    Log.e("STARTAPP", "onFailedToReceiveAd banner");
                }

                @Override
                public void onReceiveAd(View view) {
                    // The view is added to the bannerView of the activity current when the ad
                    // arrives.
                    RelativeLayout bannerView = MyApplication.getInstance().getCurrentActivity().findViewById(R.id.bannerView);
                    if (bannerView != null) {
                        bannerView.addView(view);
                    }
                }

                @Override
                public void onClick(View view) {
                }

                @Override
                public void onImpression(View view) {
                }
            }).loadAd();
        }
    }

    /**
     * Loads only when no rewarded ad is held. The load callback stores the ad and attaches a
     * full-screen callback that, on dismissal, clears the ad and reloads with the same load
     * callback, so a rewarded ad is loaded again after each viewing.
     */
    public final void loadAdMobRewarded() {
        if (adMobRewardedAd == null) {
            rewardedLoadCallback = new RewardedAdLoadCallback() {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Clearing the field lets the next loadAdMobRewarded call try again; no retry
                    // is scheduled here.
                    adMobRewardedAd = null;
                }

                @Override
                public void onAdLoaded(RewardedAd ad) {
                    adMobRewardedAd = ad;
                    // The click handler saves the AdMob click time, starting the lockout, and logs
                    // the click to Firestore and analytics before telling the reward callback.
                    rewardListener = new RewardCallback() {

                        @Override
                        public void onAdClicked() {
                            saveAdMobClick();
                            logAdEvent("CLICK", "admob");
                            MyApplication.getInstance().getAnalytics().logEvent("REWARDED_CLICKED", null);
                            if (adEventRelay.getRewardCallback() != null) {
                                adEventRelay.getRewardCallback().onAdClicked();
                            }
                        }
                    };
                    adMobRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        // This ad's callbacks: a later load replaces the shared field.
                        private final RewardCallback callbacks = rewardListener;

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            adShowing = false;
                            // Unregisters exactly the instance registered in
                            // onAdShowedFullScreenContent; registering it requires RewardCallback
                            // to be an ActivityLifecycleCallbacks.
                            MyApplication.getInstance().unregisterActivityLifecycleCallbacks(callbacks);
                            adMobRewardedAd = null;
                            // Reloads directly with the stored load callback; the field was
                            // cleared just before, so a later loadAdMobRewarded call would also
                            // start a load.
                            RewardedAd.load(MyApplication.getInstance().getCurrentActivity(), adConfig.getAdMobRewardedId(), buildAdRequest(), rewardedLoadCallback);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            adShowing = true;
                            // While the ad is on screen, the reward callback receives lifecycle
                            // events for every activity of the application.
                            MyApplication.getInstance().registerActivityLifecycleCallbacks(callbacks);
                        }
                    });
                }
            };
            OnUserEarnedRewardListener rewardedListener = this::onUserEarnedReward;
            RewardedAd.load(MyApplication.getInstance().getCurrentActivity(), adConfig.getAdMobRewardedId(), buildAdRequest(), rewardedLoadCallback);
        }
    }

    /**
     * Reports the enabled flags that setNetworkEnabled toggles; IronSource also needs
     * isIronSourceCtEnabled, and an unknown name gives false.
     */
    public boolean isNetworkReady(String network) {
        if ("admob".equals(network)) {
            return adConfig.isAdMobEnabled();
        } else if ("ironsource".equals(network)) {
            return adConfig.isIronSourceEnabled() && adConfig.isIronSourceCtEnabled();
        } else if ("startapp".equals(network)) {
            return adConfig.isStartAppEnabled();
        } else if ("appodeal".equals(network)) {
            return adConfig.isAppodealEnabled();
        }
        return false;
    }

    /**
     * Stores the current time in milliseconds under the key getAdMobClickedTime reads; apply()
     * writes to disk in the background while the in-memory value changes at once.
     */
    public void saveAdMobClick() {
        SharedPreferences.Editor editor = MyApplication.getInstance().getCurrentActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
        editor.putLong("ADMOB_CLICKED", new Date().getTime());
        editor.apply();
    }

    /**
     * IronSource has one global interstitial listener; this replaces it and starts a load, except
     * while an IronSource interstitial is showing.
     */
    public final void loadIronSourceInterstitial() {
        if (!fullScreenAdShowing) {
            IronSource.setInterstitialListener(new IronSourceInterstitialListener() {

                @Override
                public void onInterstitialAdShowSucceeded() {
                    adShowing = true;
                    // fullScreenAdShowing blocks loadIronSourceInterstitial until the close
                    // callback clears it.
                    fullScreenAdShowing = true;
                    logAdEvent("IMPRESSION", "ironsource");
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdShown();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdShown();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdShown();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdShown();
                    }
                }

                @Override
                public void onInterstitialAdClosed() {
                    adShowing = false;
                    fullScreenAdShowing = false;
                    // The next interstitial is requested right after closing, before listeners
                    // hear of the close.
                    IronSource.loadInterstitial();
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdClosed();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdClosed();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdClosed();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdClosed();
                    }
                }

                @Override
                public void onInterstitialAdClicked() {
                    logAdEvent("CLICK", "ironsource");
                    MyApplication.getInstance().getAnalytics().logEvent("INTER_CLICKED", null);
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdClicked();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdClicked();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdClicked();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdClicked();
                    }
                }

                @Override
                public void onInterstitialAdLoadFailed(IronSourceAdError error) {
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdFailedToLoad();
                    }
                }

                @Override
                public void onInterstitialAdReady() {
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdLoaded();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdLoaded();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdLoaded();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdLoaded();
                    }
                }

                @Override
                public void onInterstitialAdOpened() {
                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceAdError error) {
                }
            });
            IronSource.loadInterstitial();
        }
    }

    /**
     * Replaces the StartApp interstitial only when none is ready, and rebuilds the display
     * listener that showAd passes when showing it.
     */
    public final void loadStartAppInterstitial() {
        if (startAppInterstitial == null || !startAppInterstitial.isReady()) {
            startAppInterstitial = new StartAppAd(MyApplication.getInstance().getCurrentActivity());
            // The load listener only reports loaded and failed events; display, click and hide
            // events arrive through startAppDisplayListener.
            startAppInterstitial.loadAd(new AdEventListener() {

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdFailedToLoad();
                    }
                }

                @Override
                public void onReceiveAd(Ad ad) {
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdLoaded();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdLoaded();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdLoaded();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdLoaded();
                    }
                }
            });
            startAppDisplayListener = new AdDisplayListener() {

                @Override
                public void adClicked(Ad ad) {
                    logAdEvent("CLICK", "startapp");
                    MyApplication.getInstance().getAnalytics().logEvent("INTER_CLICKED", null);
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdClicked();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdClicked();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdClicked();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdClicked();
                    }
                }

                @Override
                public void adDisplayed(Ad ad) {
                    adShowing = true;
                    logAdEvent("IMPRESSION", "startapp");
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdShown();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdShown();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdShown();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdShown();
                    }
                }

                @Override
                public void adHidden(Ad ad) {
                    adShowing = false;
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdClosed();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdClosed();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdClosed();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdClosed();
                    }
                }

                @Override
                public void adNotDisplayed(Ad ad) {
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdShowFailed();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdShowFailed();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdShowFailed();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdShowFailed();
                    }
                }
            };
        }
    }

    /**
     * Writes the per-network enabled flag in adConfig and ignores unknown names; logAdEvent clears
     * it on a click and onCtrDocumentLoaded sets it again.
     */
    public void setNetworkEnabled(String network, boolean enabled) {
        if ("admob".equals(network)) {
            adConfig.setAdMobEnabled(enabled);
        } else if ("ironsource".equals(network)) {
            adConfig.setIronSourceEnabled(enabled);
        } else if ("startapp".equals(network)) {
            adConfig.setStartAppEnabled(enabled);
        } else if ("appodeal".equals(network)) {
            adConfig.setAppodealEnabled(enabled);
        }
    }

    /**
     * Reads the remote config, decides which networks to use and initializes their SDKs.
     */
    public void init(boolean disableAds, boolean adMobAllowed, String country) {
        // Every numeric setting below defaults to 0, so a flag compared with 1 stays off when its
        // key is missing.
        Long defaultValue = 0L;
        adConfig.setNonPersonalized(ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "admobNpaEnabled", defaultValue) == 1L);
        adConfig.setForceCt(ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "forceCT", defaultValue).longValue() == 1L);
        adConfig.setIronSourceForceCt(ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "ironsourceForceCT", defaultValue).longValue() == 1L);
        adConfig.setIronSourceId(ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "ironsourceId", null));
        adConfig.setAppodealId(ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "appodealId", null));
        adConfig.setStartAppId(ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "startappId", null));
        adConfig.setSplashOnOpen(ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "adSplashOnOpen", defaultValue).longValue() == 1L);
        adConfig.setSplashOnExit(ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "adSplashOnExit", defaultValue).longValue() == 1L);
        adConfig.setSplashOnResumeFreq(ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "adSplashOnResumeFreq", defaultValue));
        adConfig.setBannerPreventTime(ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "bannerPreventTime", defaultValue));
        adConfig.setBannerCtLower(ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "bannerCtLower", defaultValue));
        adConfig.setAdMobMinTier(ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "admobMinTier", defaultValue));
        // Country tiers come from remote config, with comma-separated two-letter codes as
        // defaults.
        adConfig.setTier1Countries(ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "countriesTier1",
                "au,at,be,ca,dk,fi,fr,de,ie,it,lu,nl,nz,no,es,se,ch,uk,us"));
        adConfig.setTier2Countries(ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "countriesTier2",
                "ad,ar,bs,by,bo,ba,br,bn,bg,cl,cn,co,cr,hr,cy,cz,do,ec,eg,ee,fj,gr,gy,hk,hu,is,id,il,jp,kr,kz,lv,lt,mo,my,mt,mx,me,ma,np,om,pa,py,pe,ph,pl,pt,pr,qa,ro,ru,sa,rs,sg,sk,si,za,th,tr,ua,ae,uy,vu"));
        // Read here but used only in the getSmEnabled check further down.
        boolean showAdsOnSafeMode = ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "showAdsOnSafeMode", defaultValue).longValue() == 1L;
        // AdMob is only used when the country belongs to the configured minimum tier
        boolean tierBlocked = adConfig.getAdMobMinTier() != 0L && (adConfig.getAdMobMinTier() == 1L
                ? !adConfig.getTier1Countries().contains(country)
                : adConfig.getAdMobMinTier() == 2L
                && !adConfig.getTier1Countries().contains(country)
                && !adConfig.getTier2Countries().contains(country));
        // Tier rules: a minimum tier of 0 never blocks; 1 blocks any country outside the tier-1
        // list; 2 blocks a country in neither list; any other value never blocks. The lists are
        // tested with String.contains, so a code matches anywhere in the comma-joined text. AdMob
        // ids are read only when not blocked and adMobAllowed is true.
        if (!tierBlocked && adMobAllowed) {
            adConfig.setAdMobId(ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "admobId", null));
            adConfig.setAdMobBannerId(ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "admobId_banner", null));
            adConfig.setAdMobInterstitialId(ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "admobId_interstitial", null));
            adConfig.setAdMobRewardedId(ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "admobId_rewarded", null));
        }
        long adMobLockdown = ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "admobLockdown", defaultValue);
        adConfig.setAdMobLockdown(adMobLockdown);
        // When getSmEnabled() is true, forceCt is switched off and no CTR check runs; otherwise
        // CTR checks run only if tracking is enabled.
        if (MyApplication.getInstance().getCurrentActivity().getSmEnabled()) {
            adConfig.setForceCt(false);
        } else if (adConfig.isCtrTrackingEnabled()) {
            // A missing adCtr defaults to 7, giving checkCtrs a threshold of 100 / 7 = 14
            // impressions.
            checkCtrs(ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "adCtr", 7L));
        }
        // Parsed as disableAds || (getSmEnabled() && !showAdsOnSafeMode). Clearing every id
        // overrides the tier decision above and switches off each initializer, loader and show
        // path gated on those ids.
        if (disableAds || MyApplication.getInstance().getCurrentActivity().getSmEnabled() && !showAdsOnSafeMode) {
            adConfig.setAdMobId(null);
            adConfig.setAdMobBannerId(null);
            adConfig.setAdMobInterstitialId(null);
            adConfig.setAdMobRewardedId(null);
            adConfig.setIronSourceId(null);
            adConfig.setAppodealId(null);
            adConfig.setStartAppId(null);
        }
        // Each SDK is initialized only when its id survived the steps above.
        if (adConfig.getAdMobId() != null) {
            MobileAds.initialize(MyApplication.getInstance().getCurrentActivity(), AdManager::onAdMobInitialized);
        }
        if (adConfig.getIronSourceId() != null) {
            IronSource.init(MyApplication.getInstance().getCurrentActivity(), adConfig.getIronSourceId());
            // IronSource's onPause and onResume are forwarded only for MainActivity, through an
            // observer registered again on each init call.
            MyApplication.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityPaused(Activity activity) {
                    if (activity instanceof MainActivity) {
                        IronSource.onPause(activity);
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (activity instanceof MainActivity) {
                        IronSource.onResume(activity);
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }
            });
        }
        if (adConfig.getAppodealId() != null) {
            // Consent is passed as true only when appodealConsent is 1.
            boolean appodealConsent = ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "appodealConsent", defaultValue).longValue() == 1L;
            // Autocache is turned off for this type value before initialize, so its loads start
            // only from explicit cache calls such as the one in loadAppodealBanner.
            Appodeal.setAutoCache(4, false);
            Appodeal.disableLocationPermissionCheck();
            Appodeal.disableWriteExternalStoragePermissionCheck();
            Appodeal.initialize(MyApplication.getInstance().getCurrentActivity(), adConfig.getAppodealId(), 135, appodealConsent);
        }
        if (adConfig.getStartAppId() != null) {
            StartAppSDK.init(MyApplication.getInstance().getCurrentActivity(), adConfig.getStartAppId(), false);
            StartAppSDK.enableReturnAds(false);
            boolean startAppConsent = ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "startappConsent", defaultValue).longValue() == 1L;
            // The consent value comes from startappConsent and is stamped with the current time in
            // milliseconds.
            StartAppSDK.setUserConsent(MyApplication.getInstance().getCurrentActivity(),
                    "pas",
                    System.currentTimeMillis(),
                    startAppConsent);
            StartAppAd.disableSplash();
        }
    }

    // The impression threshold per network is derived from the configured click-through rate.
    public void checkCtrs(long ctr) {
        // Integer division: the default ctr of 7 gives 14, a ctr of 20 gives 5, any ctr above 100
        // gives 0, and a ctr of 0 throws ArithmeticException before any check starts. The same
        // threshold applies to all four networks.
        long maxImpressions = 100L / ctr;
        checkNetworkCtr(maxImpressions, "admob");
        checkNetworkCtr(maxImpressions, "ironsource");
        checkNetworkCtr(maxImpressions, "appodeal");
        checkNetworkCtr(maxImpressions, "startapp");
    }

    /**
     * Installs IronSource's global rewarded listener and starts no load; open and close update
     * adShowing, and reward and close events reach the relay's reward callback.
     */
    public final void setupIronSourceRewarded() {
        IronSource.setRewardedVideoListener(new IronSourceVideoListener() {

            @Override
            public void onRewardedVideoAdRewarded(RewardPlacement placement) {
                if (adEventRelay.getRewardCallback() != null) {
                    adEventRelay.getRewardCallback().onRewardEarned();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                adShowing = true;
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // IronSource clears adShowing in its own close callback, so no pendingAdShow is
                // set here.
                adShowing = false;
                if (adEventRelay.getRewardCallback() != null) {
                    adEventRelay.getRewardCallback().onAdClosed();
                }
            }

            @Override
            public void onRewardedVideoAdStarted() {
            }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
            }

            @Override
            public void onRewardedVideoAdShowFailed(IronSourceAdError error) {
            }

            @Override
            public void onRewardedVideoAdClicked(RewardPlacement placement) {
            }

            @Override
            public void onRewardedVideoAdEnded() {
            }
        });
    }

    /**
     * Loads only when no AdMob interstitial is held; the callback stores each ad, attaches a
     * full-screen callback that reloads with the same load callback on dismissal, and reports
     * load, show, click and close events through the relay.
     */
    public final void loadAdMobInterstitial() {
        if (adMobInterstitial == null) {
            interstitialLoadCallback = new InterstitialAdLoadCallback() {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Clearing the field lets the next load call try again; no retry is scheduled
                    // here.
                    adMobInterstitial = null;
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdFailedToLoad();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdFailedToLoad();
                    }
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    adMobInterstitial = interstitialAd;
                    // The click handler saves the click time, starting the AdMob lockout, disables
                    // AdMob through logAdEvent when tracking is on, and logs analytics before the
                    // relay hears of it.
                    rewardListener = new RewardCallback() {

                        @Override
                        public void onAdClicked() {
                            saveAdMobClick();
                            logAdEvent("CLICK", "admob");
                            MyApplication.getInstance().getAnalytics().logEvent("INTER_CLICKED", null);
                            if (adEventRelay.getPrimaryListener() != null) {
                                adEventRelay.getPrimaryListener().onAdClicked();
                            } else if (adEventRelay.getSecondaryListener() != null) {
                                adEventRelay.getSecondaryListener().onAdClicked();
                            } else if (adEventRelay.getTertiaryListener() != null) {
                                adEventRelay.getTertiaryListener().onAdClicked();
                            } else if (adEventRelay.getQuaternaryListener() != null) {
                                adEventRelay.getQuaternaryListener().onAdClicked();
                            }
                        }
                    };
                    adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        // This ad's callbacks: a later load replaces the shared field.
                        private final RewardCallback callbacks = rewardListener;

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            adShowing = false;
                            // Unregisters exactly the instance registered in
                            // onAdShowedFullScreenContent.
                            MyApplication.getInstance().unregisterActivityLifecycleCallbacks(callbacks);
                            if (adEventRelay.getPrimaryListener() != null) {
                                adEventRelay.getPrimaryListener().onAdClosed();
                            } else if (adEventRelay.getSecondaryListener() != null) {
                                adEventRelay.getSecondaryListener().onAdClosed();
                            } else if (adEventRelay.getTertiaryListener() != null) {
                                adEventRelay.getTertiaryListener().onAdClosed();
                            } else if (adEventRelay.getQuaternaryListener() != null) {
                                adEventRelay.getQuaternaryListener().onAdClosed();
                            }
                            // The field is cleared before reloading, so showAd cannot reuse a
                            // dismissed ad while the next one loads.
                            adMobInterstitial = null;
                            InterstitialAd.load(MyApplication.getInstance().getCurrentActivity(), adConfig.getAdMobInterstitialId(), buildAdRequest(), interstitialLoadCallback);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            if (adEventRelay.getPrimaryListener() != null) {
                                adEventRelay.getPrimaryListener().onAdShowFailed();
                            } else if (adEventRelay.getSecondaryListener() != null) {
                                adEventRelay.getSecondaryListener().onAdShowFailed();
                            } else if (adEventRelay.getTertiaryListener() != null) {
                                adEventRelay.getTertiaryListener().onAdShowFailed();
                            } else if (adEventRelay.getQuaternaryListener() != null) {
                                adEventRelay.getQuaternaryListener().onAdShowFailed();
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            adShowing = true;
                            logAdEvent("IMPRESSION", "admob");
                            // The per-ad callback receives application lifecycle events for as
                            // long as the ad is on screen.
                            MyApplication.getInstance().registerActivityLifecycleCallbacks(callbacks);
                            if (adEventRelay.getPrimaryListener() != null) {
                                adEventRelay.getPrimaryListener().onAdShown();
                            } else if (adEventRelay.getSecondaryListener() != null) {
                                adEventRelay.getSecondaryListener().onAdShown();
                            } else if (adEventRelay.getTertiaryListener() != null) {
                                adEventRelay.getTertiaryListener().onAdShown();
                            } else if (adEventRelay.getQuaternaryListener() != null) {
                                adEventRelay.getQuaternaryListener().onAdShown();
                            }
                        }
                    });
                    // Listeners hear of the load only after the full-screen callback is attached.
                    if (adEventRelay.getPrimaryListener() != null) {
                        adEventRelay.getPrimaryListener().onAdLoaded();
                    } else if (adEventRelay.getSecondaryListener() != null) {
                        adEventRelay.getSecondaryListener().onAdLoaded();
                    } else if (adEventRelay.getTertiaryListener() != null) {
                        adEventRelay.getTertiaryListener().onAdLoaded();
                    } else if (adEventRelay.getQuaternaryListener() != null) {
                        adEventRelay.getQuaternaryListener().onAdLoaded();
                    }
                }
            };
            InterstitialAd.load(MyApplication.getInstance().getCurrentActivity(), adConfig.getAdMobInterstitialId(), buildAdRequest(), interstitialLoadCallback);
        }
    }

    /**
     * Shows a bottom dialog whose button triggers the interstitial. It does nothing while an ad is
     * showing, the activity is finishing, a splash dialog is already up, or no network has an ad
     * ready.
     */
    public void showSplashAd() {
        if (!adShowing && !MyApplication.getInstance().getCurrentActivity().isFinishing()) {
            if ((splashDialog == null || !splashDialog.isShowing()) && getReadyNetwork() != null) {
                View dialogView = LayoutInflater.from(MyApplication.getInstance().getCurrentActivity()).inflate(R.layout.dialog_splash_ad, null);
                Button splashAdBtn = dialogView.findViewById(R.id.dialogSplashAdBtn);
                splashAdBtn.setOnClickListener(this::onSplashAdButtonClicked);
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MyApplication.getInstance().getCurrentActivity());
                builder.setView(dialogView);
                // Not cancelable, so back presses and outside taps leave it open; it closes
                // through its button.
                builder.setCancelable(false);
                splashDialog = builder.create();
                // The transparent background and bottom gravity leave only the inflated layout
                // visible at the foot of the screen.
                splashDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                splashDialog.getWindow().setGravity(Gravity.BOTTOM);
                splashDialog.show();
            }
        }
    }

    /**
     * The npa extra marks the request as non-personalized for the AdMob adapter; otherwise the
     * extras bundle is sent empty.
     */
    public AdRequest buildAdRequest() {
        Bundle extras = new Bundle();
        if (adConfig.isNonPersonalized()) {
            extras.putString("npa", "1");
        }
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    /**
     * Completion handler for MobileAds.initialize; the status is ignored.
     */
    public static void onAdMobInitialized(InitializationStatus status) {
    }
}
