// Stand-in for Firebase Realtime Database's DatabaseException: thrown for values the in-memory
// tree cannot hold or convert, and made by DatabaseError.toException().
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
