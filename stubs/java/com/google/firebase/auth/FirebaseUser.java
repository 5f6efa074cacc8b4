// Stand-in for Firebase Authentication's FirebaseUser: an in-memory account of the FirebaseAuth
// stand-in, with the uid made when the account was created.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}
