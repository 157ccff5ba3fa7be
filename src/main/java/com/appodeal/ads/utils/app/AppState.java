/*
 * Lists activity states; AppStateManager never dispatches ConfChanged.
 */
package com.appodeal.ads.utils.app;

/** Activity states the SDK follows. */
public enum AppState {
    Created, Started, Resumed, Paused, Stopped, Destroyed, ConfChanged
}
