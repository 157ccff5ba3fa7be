/*
 * Declares what AppStateManager sends: an activity with its new state, and configuration changes.
 */
package com.appodeal.ads.utils;

import android.app.Activity;
import android.content.res.Configuration;

import com.appodeal.ads.utils.app.AppState;

/** Told of activity state changes and configuration changes (see AppStateManager). */
public interface AppStateCallback {
    void onConfigChanged(Configuration newConfig);

    void onAppState(Activity activity, AppState appState);
}
