/*
 * Stand-in for Cloud Firestore (not served): a small in-memory document store shared by the whole
 * process; documents are maps kept under "collection/document" paths. clearPersistence empties it.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public Task<Void> clearPersistence() {
        synchronized (documents) {
            // Erases all data; Firestore's clearPersistence only clears the local cache, and fails
            // while the instance is running.
            documents.clear();
        }
        return Tasks.forResult(null);
    }
}
