package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase:firebase-database),
 * which no package registry serves here. Only the members the app calls: one process-wide
 * instance, the disk-persistence switch, and references by path. No server is contacted.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, DatabaseReference> references = new HashMap<>();
    private boolean persistenceEnabled;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Like the library, the switch may only be set before the first reference is handed out.
     */
    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        if (!references.isEmpty()) {
            throw new IllegalStateException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
        persistenceEnabled = isEnabled;
    }

    /**
     * The same path always gives the same reference.
     */
    public synchronized DatabaseReference getReference(String path) {
        DatabaseReference reference = references.get(path);
        if (reference == null) {
            reference = new DatabaseReference(path);
            references.put(path, reference);
        }
        return reference;
    }
}
