/*
 * Makes app-wide objects reachable from anywhere through the static instance set in onCreate. The
 * Firebase getters return the libraries' shared instances, the AdManager slot is filled by
 * setAdManager, and the activity callbacks track the most recently created or resumed
 * MainActivity. getInstance returns null until onCreate has run.
 */
package com;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import ads.manager.AdManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The application the manifest names: holds the remote config, analytics, Firestore, the
 * AdManager that MainActivity registers, and the live MainActivity.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static MyApplication instance;

    private AdManager adManager;
    private MainActivity currentActivity;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before the lifecycle callbacks are registered, so getInstance
        // already works inside any of them.
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return FirebaseRemoteConfig.getInstance();
    }

    public FirebaseAnalytics getAnalytics() {
        return FirebaseAnalytics.getInstance(this);
    }

    public FirebaseFirestore getFirestore() {
        return FirebaseFirestore.getInstance();
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public void setAdManager(AdManager adManager) {
        this.adManager = adManager;
    }

    /** True once MainActivity has registered its AdManager, so ad listeners can be set. */
    public boolean isRewardedReady() {
        // Only checks that the AdManager slot is filled; it says nothing about whether an ad has
        // loaded.
        return adManager != null;
    }

    public MainActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof MainActivity) {
            // Both create and resume record the activity, so whichever MainActivity came to the
            // front last is held. Other activity types never change the field.
            currentActivity = (MainActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof MainActivity) {
            currentActivity = (MainActivity) activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The field is cleared only when the destroyed activity is the one held. Destroying an
        // older MainActivity after a newer one was recorded leaves the newer one in place.
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }
}
