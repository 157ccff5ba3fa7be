/* Stand-in for Firestore's DocumentSnapshot (not served): a document's data as read, or none. */
package com.google.firebase.firestore;

import java.util.Map;

/**
 * Firestore's snapshot also offers get, getString and getId.
 */
public class DocumentSnapshot {

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** The document's fields, or null when it does not exist. */
    public Map<String, Object> getData() {
        return data;
    }
}
