package com.google.firebase.database;

/**
 * Stands in for Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database),
 * which no package registry serves here. Only the members the app calls: the path it points at
 * and the keep-synced flag.
 */
public class DatabaseReference {
    private final String path;
    private boolean keepSynced;

    DatabaseReference(String path) {
        this.path = path;
    }

    public void keepSynced(boolean keepSynced) {
        this.keepSynced = keepSynced;
    }
}
