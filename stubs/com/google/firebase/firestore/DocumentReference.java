/* Stand-in for Firestore's DocumentReference (not served): reads and replaces one document of the in-memory store. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> data;
        synchronized (firestore.documents) {
            Map<String, Object> stored = firestore.documents.get(path);
            data = stored == null ? null : new HashMap<>(stored);
        }
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        // The task is already complete when returned; Firestore's completes asynchronously.
        source.setResult(new DocumentSnapshot(data));
        return source.getTask();
    }

    /** Replaces the whole document with data. */
    public Task<Void> set(Map<String, Object> data) {
        synchronized (firestore.documents) {
            firestore.documents.put(path, new HashMap<>(data));
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
