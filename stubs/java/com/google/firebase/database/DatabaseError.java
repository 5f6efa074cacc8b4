// Stand-in for Firebase Realtime Database's DatabaseError, the argument of
// ValueEventListener.onCancelled. The in-memory tree never refuses a read, so it makes none itself.
package com.google.firebase.database;

public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + mMessage);
    }
}
