/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database),
 * which no registry here serves. It holds only what UpdateChecker calls and reads the database
 * tree from the JSON file that the system property "firebase.database.file" names.
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        // Paths go unchecked here; the real client rejects those containing '.', '#', '$', '[' or
        // ']'.
        return new DatabaseReference(path);
    }
}
