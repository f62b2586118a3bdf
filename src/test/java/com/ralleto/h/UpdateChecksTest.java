package com.ralleto.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralleto.MainActivity;
import com.ralleto.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * J12: both update checks run when the main screen starts and show the Update dialog only for a
 * served version code above the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateChecksTest {

    private static final String PACKAGE = "com.messagerecoveryapp.recover.deleted.messages";

    /**
     * Written under target relative to the working directory; a later call with the same name
     * overwrites it, and the relative path is returned.
     */
    private static String file(String name, String json) throws Exception {
        File file = new File("target", name);
        Files.write(file.toPath(), json.getBytes());
        return file.getPath();
    }

    /**
     * Only a dialog still showing whose message view holds exactly this text counts. A matching
     * dialog of another class would throw ClassCastException. Null lets waitFor keep polling.
     */
    private static AlertDialog dialogSaying(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && text.getText().toString().equals(message)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Both checks have answered once the server's reply and the database's value are logged. */
    private static void waitForBothChecks() throws Exception {
        // Waiting on logs rather than dialogs is needed because a matching version shows no dialog
        // to wait for.
        TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("RESPONSE").isEmpty()
                && !ShadowLog.getLogsForTag("UpdateChecker").isEmpty());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogOfEachCheck() throws Exception {
        // The package's extra_info is expected to reach the store link checked below, and both
        // files give version 2.
        TestSupport.startStandIns(
                file("packages.json", "{\"" + PACKAGE + "\": {\"version_code\": \"2\", \"update_required\": \"2\", \"extra_info\": \"com.example.moved\"}}"),
                file("database.json", "{\"chatAppInfo\": {\"updateType\": \"1\", \"versionCode\": \"2\"}}"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> dialogSaying("App has been removed from play store, download from new Link") != null
                && dialogSaying("Outdated version please update to latest version!...") != null);

        dialogSaying("App has been removed from play store, download from new Link").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.moved", store.getDataString());

        // The negative button of the outdated dialog is expected to finish the main screen.
        dialogSaying("Outdated version please update to latest version!...").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSameVersionAnUnknownPackageOrAnUnreadableDatabaseShowNoDialog() throws Exception {
        TestSupport.startStandIns();
        // With no files given to startStandIns, both checks must still answer and show no dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForBothChecks();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // Clearing the logs makes waitForBothChecks wait for the second activity's entries instead
        // of passing at once on the first run's.
        ShadowLog.reset();
        // A package the data file lacks draws the server's error reply, and a missing database
        // file makes the read fail. Shown dialogs are not reset, so the count below covers both
        // runs.
        TestSupport.startStandIns(file("packages.json", "{\"com.example.other\": {\"version_code\": \"9\"}}"), "target/missing.json");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForBothChecks();
        assertEquals("{\"error\":\"true\"}", ShadowLog.getLogsForTag("RESPONSE").get(0).msg);
        assertEquals("Failed to read value.", ShadowLog.getLogsForTag("UpdateChecker").get(0).msg);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
