/* Stand-in for StartApp's rewarded video listener (an ad SDK). */
package com.startapp.sdk.adsbase.adlisteners;

public interface VideoListener {
    void onVideoCompleted();
}
