/*
 * Forwards activity lifecycle events and configuration changes from one application to every
 * registered callback. The shared instance All is attached to an application, registers itself for
 * both kinds of events and turns each activity event into an AppState value. Saving instance state
 * and low memory are not forwarded. Callbacks are kept in registration order and are never
 * removed, so each lives as long as this manager.
 */
package com.appodeal.ads.utils.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;

import com.appodeal.ads.utils.AppStateCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Follows the application's activities and hands their states to the registered callbacks. */
public class AppStateManager implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {

    /**
     * A single shared instance; more can be created because the constructor is public.
     */
    public static final AppStateManager All = new AppStateManager();

    /**
     * The copy-on-write list lets a callback register during a dispatch; that callback is told
     * from the next event on.
     */
    public final List<AppStateCallback> callbacks = new CopyOnWriteArrayList<>();
    public Application application;

    public void register(AppStateCallback callback) {
        // Skips a callback that is already registered (by equals()), so a repeated register does
        // not double its events. The check and the add are not atomic.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Attaching the same application again does nothing; switching applications unregisters from
     * the old one first, so events are never received twice.
     */
    public synchronized void attach(Application application) {
        if (this.application != application) {
            if (this.application != null) {
                this.application.unregisterActivityLifecycleCallbacks(this);
                this.application.unregisterComponentCallbacks(this);
            }
            this.application = application;
            // The application must not be null; a null one throws here, after the field has
            // already been set.
            application.registerActivityLifecycleCallbacks(this);
            application.registerComponentCallbacks(this);
        }
    }

    /**
     * Each callback gets the event in registration order on the calling thread; an exception from
     * one callback stops the rest.
     */
    public void dispatch(Activity activity, AppState state) {
        for (AppStateCallback callback : callbacks) {
            callback.onAppState(activity, state);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        dispatch(activity, AppState.Created);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatch(activity, AppState.Started);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatch(activity, AppState.Resumed);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatch(activity, AppState.Paused);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatch(activity, AppState.Stopped);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatch(activity, AppState.Destroyed);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes arrive here and are not sent as an AppState value.
        for (AppStateCallback callback : callbacks) {
            callback.onConfigChanged(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
    }
}
