/*
 * Declares the non-skippable video events the app receives; a close reports whether the video was
 * watched to the end.
 */
package com.appodeal.ads;

/** Non-skippable video events that Appodeal reports to the app. */
public interface NonSkippableVideoCallbacks {
    void onNonSkippableVideoLoaded(boolean isPrecache);

    void onNonSkippableVideoFailedToLoad();

    void onNonSkippableVideoShown();

    void onNonSkippableVideoShowFailed();

    void onNonSkippableVideoFinished();

    /**
     * The flag tells a close after the finish event apart from a close before it.
     */
    void onNonSkippableVideoClosed(boolean finished);

    void onNonSkippableVideoExpired();
}
