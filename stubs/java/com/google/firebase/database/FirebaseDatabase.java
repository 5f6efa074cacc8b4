// Stand-in for Firebase Realtime Database's entry point: one in-memory tree for the whole process
// (see Repo).
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    /**
     * Stand-in only, not a Firebase call: empties the tree and drops every listener, so that
     * tests sharing one process start clean.
     */
    public static void resetForTests() {
        Repo.reset();
    }
}
