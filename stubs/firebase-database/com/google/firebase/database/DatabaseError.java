/*
 * Stand-in for the Firebase Realtime Database client: why a read failed.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final Exception cause;

    DatabaseError(Exception cause) {
        this.cause = cause;
    }

    public Exception toException() {
        // The real client returns a new DatabaseException, not the stored cause.
        return cause;
    }
}
