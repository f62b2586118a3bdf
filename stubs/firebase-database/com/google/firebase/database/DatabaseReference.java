/*
 * Stand-in for the Firebase Realtime Database client: a reference to one path of the tree in the
 * JSON file that the system property "firebase.database.file" names.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * Reads the file once and hands the node at this path to the listener on the main thread, or
     * calls onCancelled when the file cannot be read.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        // One read is posted; the real client keeps calling onDataChange on every later change
        // until the listener is removed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object node;
                try {
                    File file = new File(System.getProperty("firebase.database.file", "firebase-database.json"));
                    node = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    for (String segment : path.split("/")) {
                        if (!segment.isEmpty()) {
                            node = node instanceof JSONObject ? ((JSONObject) node).opt(segment) : null;
                        }
                    }
                } catch (Exception e) {
                    listener.onCancelled(new DatabaseError(e));
                    return;
                }
                listener.onDataChange(new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node));
            }
        });
        return listener;
    }
}
