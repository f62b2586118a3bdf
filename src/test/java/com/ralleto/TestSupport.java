/*
 * Helpers every test uses to set the environment up, create files, deliver scans and wait for work
 * done off the main thread. startStandIns has to run before the app binds billing, checks for
 * updates or reads the database property, since it decides where each goes. useExternalStorage has
 * to run before StoragePaths is first read.
 */
package com.ralleto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ralleto.h.UpdateConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import updateserver.UpdateServer;

/**
 * Runs the app as on a phone without the store's billing, with the update server and the
 * Firebase database of stubs/ standing in for the real ones.
 */
public class TestSupport {

    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public static void startStandIns(String packagesFile, String databaseFile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric then fails any bindService for this action, as on a phone without the store.
        shadowOf(app).declareActionUnbindable(BILLING_BIND);
        // The update check finds the server started on the packages file through
        // UpdateConfig.serverUrl.
        UpdateConfig.serverUrl = UpdateServer.start(new File(packagesFile));
        System.setProperty("firebase.database.file", databaseFile);
    }

    public static void startStandIns() throws Exception {
        startStandIns("stubs/update-server/packages.json", "stubs/firebase-database/database.json");
    }

    /**
     * Points external storage at one folder for every test, emptied first, so that StoragePaths
     * (fixed when first read) and Environment agree.
     */
    public static File useExternalStorage() {
        File root = new File("target/sdcard").getAbsoluteFile();
        // Emptied on each call, then recreated, since delete removes the root itself as well.
        delete(root);
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        return root;
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion and makes
        // a missing root a no-op.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static File write(File folder, String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    /**
     * Delivers a media-scan broadcast for the file to the receivers the manifest registers.
     * Robolectric registers them with their actions only, so a broadcast that carries the file's
     * URI would not match their filters: it is handed to them directly.
     */
    public static void scan(File file) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        // Failing here keeps a manifest without a matching receiver from passing as a scan that
        // merely copied nothing.
        if (receivers.isEmpty()) {
            throw new AssertionError("no receiver for " + intent);
        }
        for (BroadcastReceiver receiver : receivers) {
            // onReceive runs on the calling thread with the application as context; any copy it
            // starts elsewhere is awaited with waitFor.
            receiver.onReceive(app, intent);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Runs the main looper until the condition holds, letting background threads (AsyncTask, the
     * HTTP client) finish their work; fails after ten seconds.
     */
    public static void waitFor(Condition condition) throws Exception {
        // The deadline is checked only after an attempt, so the condition always gets at least one
        // try.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition did not hold in time");
            }
            // Sleeping 20 ms lets background threads run between polls, about 500 polls at most in
            // the ten seconds.
            Thread.sleep(20);
        }
    }
}
