package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stands in for Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database),
 * which no package registry serves here. Only the members the app calls: the path it points at,
 * the keep-synced flag, references below it and writing a value. No server is contacted: a value
 * written is kept in this process only.
 */
public class DatabaseReference {
    private final String path;
    private boolean keepSynced;
    private Object value;

    DatabaseReference(String path) {
        this.path = path;
    }

    public void keepSynced(boolean keepSynced) {
        this.keepSynced = keepSynced;
    }

    /**
     * The reference at a path below this one: "MstMensajes/" and "5" give "MstMensajes/5".
     */
    public DatabaseReference child(String pathString) {
        String parent = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return FirebaseDatabase.getInstance().getReference(parent + "/" + pathString);
    }

    /**
     * Keeps the value at this path. With no server the write is complete at once.
     */
    public Task<Void> setValue(Object value) {
        this.value = value;
        return Tasks.forResult(null);
    }
}
