/* Stand-in for Firebase Cloud Messaging (not served): a topic subscription is logged under tag "FCM". */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Only logged; FCM would register the topic on its server.
        Log.i("FCM", "subscribed to " + topic);
        return Tasks.forResult(null);
    }
}
