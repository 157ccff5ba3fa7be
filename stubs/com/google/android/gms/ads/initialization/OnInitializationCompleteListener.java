/* Stand-in for AdMob's OnInitializationCompleteListener (an ad SDK). */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
