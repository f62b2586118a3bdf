package com.ralleto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralleto.h.UpdateConfig;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import updateserver.UpdateServer;

/**
 * Runs the app as on a phone without the store's billing, with the update server and the
 * Firebase database of stubs/ standing in for the real ones.
 */
public class TestSupport {

    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public static void startStandIns(String packagesFile, String databaseFile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable(BILLING_BIND);
        UpdateConfig.serverUrl = UpdateServer.start(new File(packagesFile));
        System.setProperty("firebase.database.file", databaseFile);
    }

    public static void startStandIns() throws Exception {
        startStandIns("stubs/update-server/packages.json", "stubs/firebase-database/database.json");
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Runs the main looper until the condition holds, letting background threads (AsyncTask, the
     * HTTP client) finish their work; fails after ten seconds.
     */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition did not hold in time");
            }
            Thread.sleep(20);
        }
    }
}
