/* Stand-in for Firebase Performance's okhttp wrapper (not served): hands the call on to okhttp. */
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {

    /**
     * No network metrics are recorded here.
     */
    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
