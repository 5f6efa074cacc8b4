// Stand-in for Firebase Realtime Database's ValueEventListener. Calls arrive on the main looper.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
