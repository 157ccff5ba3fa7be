/* Stand-in for AdMob's MobileAds (an ad SDK): initialization, answered on the main thread. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import standin.AdPlaceholder;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("MobileAds", "initialized for " + context.getPackageName());
        // No mediation adapters are started here, unlike AdMob; there is only a log line and the
        // callback.
        AdPlaceholder.post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }
}
