/*
 * Stand-in for StartApp's full-screen ad (an ad SDK): a load fills or not by setting
 * "startapp.fill" once the SDK is initialized; a ready ad shows once as a full-screen placeholder
 * reporting displayed, clicked and hidden (a rewarded video also completes on hiding).
 */
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

import standin.AdPlaceholder;

public class StartAppAd extends Ad {

    public enum AdMode {
        REWARDED_VIDEO
    }

    private final Context context;
    private AdMode mode;
    private boolean ready;
    private VideoListener videoListener;

    public StartAppAd(Context context) {
        this.context = context;
    }

    /**
     * This only logs here, whereas StartApp turns off its splash ad at app start.
     */
    public static void disableSplash() {
        Log.i("StartApp", "splash disabled");
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void loadAd(AdEventListener listener) {
        boolean fills = StartAppSDK.fills();
        AdPlaceholder.post(() -> {
            ready = fills;
            if (fills) {
                listener.onReceiveAd(this);
            } else {
                listener.onFailedToReceiveAd(this);
            }
        });
    }

    public void loadAd(AdMode mode) {
        this.mode = mode;
        boolean fills = StartAppSDK.fills();
        AdPlaceholder.post(() -> ready = fills);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean showAd(AdDisplayListener listener) {
        if (!ready || !(context instanceof Activity)) {
            listener.adNotDisplayed(this);
            return false;
        }
        ready = false;
        AdPlaceholder.fullScreen((Activity) context, "startapp", () -> listener.adClicked(this), () -> {
            // Completion is reported when the placeholder closes, however long it was watched,
            // unlike StartApp, which reports it when the video finishes.
            if (mode == AdMode.REWARDED_VIDEO && videoListener != null) {
                videoListener.onVideoCompleted();
            }
            listener.adHidden(this);
        });
        listener.adDisplayed(this);
        return true;
    }
}
