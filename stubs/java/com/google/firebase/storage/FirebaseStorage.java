// Stand-in for Firebase Storage's entry point: the stored objects are byte arrays kept in memory
// for the process, by path.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final FirebaseStorage sInstance = new FirebaseStorage();

    final Map<String, byte[]> mObjects = new HashMap<>();

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /**
     * Stand-in only, not a Firebase call: deletes every stored object, so that tests sharing one
     * process start clean.
     */
    public static void resetForTests() {
        synchronized (sInstance) {
            sInstance.mObjects.clear();
        }
    }
}
