/*
 * Walks the Agree button through onboarding in order: battery exemption, storage permission,
 * notification-access dialog, then the main screen. Between taps the test meets each step on the
 * shadowed system, so every tap must choose the next one. The other tests start with the exemption
 * already reported, or deliver a permission result straight to the activity.
 */
package com.ralleto.AppActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J1: each Agree tap takes the first unmet onboarding step.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupScreenActivityTest {

    @Test
    public void eachAgreeTapTakesTheFirstUnmetStep() {
        StartupScreenActivity activity = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();

        activity.findViewById(R.id.btn_agree).performClick();
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        assertEquals("package:" + activity.getPackageName(), battery.getDataString());

        // The exemption is never granted, yet this tap moves on to storage: the battery step
        // counts as done once it has been asked for.
        activity.findViewById(R.id.btn_agree).performClick();
        // Robolectric records a permission request as a started activity with this action, so it
        // is popped from the same queue as the settings intents.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Only the second entry is checked: the request must hold at least two permissions, with
        // write storage at index 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested[1]);

        // Granting both storage permissions meets that step, so the third tap falls through to
        // notification access.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btn_agree).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's button delivers its click through a handler message, so the looper is idled
        // before the settings intent can appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // Listing this package's NotiService_Sticky component in the secure setting is what makes
        // notification access count as granted.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                activity.getPackageName() + "/com.ralleto.NotiService.NotiService_Sticky");
        activity.findViewById(R.id.btn_agree).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anExemptAppGoesStraightToTheStorageRequest() {
        StartupScreenActivity activity = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);

        activity.findViewById(R.id.btn_agree).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // An empty queue afterwards proves the battery settings screen was never opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void grantedStorageMovesOnToTheNotificationAccessDialog() {
        StartupScreenActivity activity = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();
        // An interrupted request delivers empty arrays and changes nothing.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A result of 0 is PERMISSION_GRANTED, so this reads as a grant and raises the
        // notification-access dialog.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
