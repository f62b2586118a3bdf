/*
 * Gates entry to the app behind a one-button setup sequence and then opens the main screen. Each
 * tap on the agree button takes the first unmet step: the battery-optimization exemption request,
 * the storage permission, notification-listener access, and finally MainActivity. Only the battery
 * step is tracked by a field. The other steps are re-checked against the system on every tap, so
 * changes made in system settings are picked up. The permission callback moves straight to the
 * listener dialog once storage is granted. The static createAppDirectories is also called by the
 * background observer before each copy.
 */
package com.ralleto.AppActivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.LClasses.StoragePaths;
import com.ralleto.MainActivity;

public class StartupScreenActivity extends AppCompatActivity {

    Context appContext;
    Button agreeButton;
    /**
     * Set after the first exemption attempt whether or not the user accepted, so the next tap
     * moves on; it is not saved, so a recreated activity asks again.
     */
    Boolean batteryOptimizationRequested = false;
    private boolean notificationSettingsOpened = false;

    /**
     * Read and write storage are requested together under request code 0, which
     * onRequestPermissionsResult matches; only the write grant is checked first, and below API 23
     * nothing is requested because grants come at install time.
     */
    private void requestStoragePermission(Context appContext) {
        if (ContextCompat.checkSelfPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                requestPermissions(permissions, 0);
            }
        }
    }

    /**
     * Builds an alert with a single positive button that leads to the system listener settings;
     * back presses and outside touches cannot dismiss it, so the user has to go through settings.
     */
    private void showNotificationAccessDialog(final Context context) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(Html.fromHtml("<font color='#0DC000'>Notification Listener Service</font>")).setMessage("WhatsChat Recover need Notification Service access for recover your deleted Text Messages. Enable it now?").setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openNotificationListenerSettings(context);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Opens the system listener screen only while this package name is absent from the secure
     * setting, using the same substring test as isNotificationListenerEnabled; a null setting
     * counts as not enabled.
     */
    private void openNotificationListenerSettings(Context context) {
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();
        if (enabledListeners == null || !enabledListeners.contains(packageName)) {
            try {
                notificationSettingsOpened = true;
                context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                throw new Exception();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Creates each missing StoragePaths directory; mkdirs also creates missing parents, and its
     * result is ignored, so a failure only surfaces later when a copy cannot open its target file.
     */
    public static void createAppDirectories() {
        if (!StoragePaths.whatsChatRecoverDir.exists()) {
            StoragePaths.whatsChatRecoverDir.mkdirs();
        }
        if (!StoragePaths.imagesDir.exists()) {
            StoragePaths.imagesDir.mkdirs();
        }
        if (!StoragePaths.videosDir.exists()) {
            StoragePaths.videosDir.mkdirs();
        }
        if (!StoragePaths.documentsDir.exists()) {
            StoragePaths.documentsDir.mkdirs();
        }
        if (!StoragePaths.audioDir.exists()) {
            StoragePaths.audioDir.mkdirs();
        }
        if (!StoragePaths.voiceNotesDir.exists()) {
            StoragePaths.voiceNotesDir.mkdirs();
        }
        if (!StoragePaths.statusDir.exists()) {
            StoragePaths.statusDir.mkdirs();
        }
        if (!StoragePaths.cacheDir.exists()) {
            StoragePaths.cacheDir.mkdirs();
        }
        if (!StoragePaths.hiddenImagesDir.exists()) {
            StoragePaths.hiddenImagesDir.mkdirs();
        }
        if (!StoragePaths.hiddenVideosDir.exists()) {
            StoragePaths.hiddenVideosDir.mkdirs();
        }
        if (!StoragePaths.hiddenDocumentsDir.exists()) {
            StoragePaths.hiddenDocumentsDir.mkdirs();
        }
        if (!StoragePaths.hiddenAudioDir.exists()) {
            StoragePaths.hiddenAudioDir.mkdirs();
        }
        if (!StoragePaths.hiddenVoiceNotesDir.exists()) {
            StoragePaths.hiddenVoiceNotesDir.mkdirs();
        }
        if (!StoragePaths.hiddenStatusDir.exists()) {
            StoragePaths.hiddenStatusDir.mkdirs();
        }
    }

    /**
     * On API 23+, an app that is already exempt skips ahead to the storage request; otherwise the
     * system dialog for this package is opened. A null PowerManager returns before the flag is
     * set, so the next tap retries, while below API 23 only the flag is set.
     */
    @SuppressLint("BatteryLife")
    private void requestBatteryOptimizationExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager == null) {
                return;
            }
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                if (!hasStoragePermission(appContext)) {
                    requestStoragePermission(appContext);
                }
            } else {
                intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }
        batteryOptimizationRequested = true;
    }

    /**
     * Finishing before starting the next screen removes this one from the back stack, so back from
     * the main screen does not return here.
     */
    private void openMainActivity() {
        Intent intent = new Intent(appContext, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * A null context yields false instead of throwing.
     */
    public boolean hasStoragePermission(Context context) {
        return context != null && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A substring match on the package name, so any enabled component of this package counts.
     */
    public boolean isNotificationListenerEnabled(Context context) {
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();
        return enabledListeners != null && enabledListeners.contains(packageName);
    }

    /**
     * On API 21+ this leaves fullscreen and paints the status bar in the primary color; onCreate
     * swallows any failure here so styling cannot block startup.
     */
    public void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        try {
            setupStatusBar();
        }
        catch (Exception e) {

        }

        setContentView(R.layout.activity_startup_screen);
        // The application context serves permission checks and launching, while the dialog gets
        // the activity itself because an alert needs an activity window.
        appContext = getApplicationContext();
        agreeButton = findViewById(R.id.btn_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Example: first tap requests the exemption; a later tap with storage granted but
                // the listener off shows the dialog; once all are met, the tap opens the main
                // screen.
                if (!batteryOptimizationRequested) {
                    requestBatteryOptimizationExemption();
                } else if (!hasStoragePermission(appContext)) {
                        requestStoragePermission(appContext);
                    } else if (!isNotificationListenerEnabled(appContext)) {
                            showNotificationAccessDialog(StartupScreenActivity.this);
                        } else {
                            openMainActivity();
                        }

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only request code 0 with a non-empty result array is handled, and only the first entry, the
     * read permission, is examined. On denial it asks again while the system still allows a
     * rationale; after a permanent denial it only shows the toast.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!isNotificationListenerEnabled(appContext)) {
                    showNotificationAccessDialog(this);
                }

            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || shouldShowRequestPermissionRationale(permissions[0])) {
                requestStoragePermission(appContext);
            } else {
                Toast.makeText(appContext, "Go to Settings and Grant the permission to use this feature.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
