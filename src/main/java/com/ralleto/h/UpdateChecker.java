/*
 * Compares the installed version code with values stored under the chatAppInfo node of the
 * Firebase Realtime Database, and shows a non-cancelable update dialog when the remote code is
 * higher. check creates an instance whose constructor registers the listener. Each data change
 * flows through onDataChange into checkVersion and then showUpdateDialog. The listener stays
 * registered, so later changes to the node can show the dialog again.
 */
package com.ralleto.h;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class UpdateChecker {

    private String TAG = UpdateChecker.class.getSimpleName();
    private Context context;

    /**
     * Private: the static check method is the only way to create an instance, and the registered
     * listener keeps it reachable.
     */
    private UpdateChecker(Context context) {
        this.context = context;
        FirebaseDatabase.getInstance().getReference("chatAppInfo").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both default to "0", so a node without a versionCode child gives remote 0, which
                // is not greater than any positive installed code.
                String versionCode = "0";
                String updateType = "0";

                // the "versionCode" child holds the latest version, any other child the update type
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    String value = data.getValue(String.class);
                    if (value == null) {
                        // An absent or null child value counts as "0" so the later parseInt still
                        // gets a number.
                        value = "0";
                    }
                    if (data.getKey() != null && data.getKey().equals("versionCode")) {
                        versionCode = value;
                    } else {
                        // Every child other than versionCode overwrites this, so the last one in
                        // iteration order wins; with children a="1", versionCode="5", z="0",
                        // updateType ends as "0".
                        updateType = value;
                    }
                }
                Log.d(TAG, "Value is: " + versionCode + " : "+ updateType);
                // An empty removedApp is passed; here it reaches showUpdateDialog but never a
                // store link, because removed is always false.
                checkVersion(versionCode, updateType, "");
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w(TAG, "Failed to read value.", error.toException());
            }
        });
    }

    private void openAppPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }

    private void showUpdateDialog(int updateRequiredValue, final String removedApp) {

        String updateMessage = "New Update is available!";
        boolean updateRequired = false;
        // Never set to true in this class, so Update always opens this app's own store page.
        boolean appRemoved = false;

        // Only 1 makes the update required; any other type, including 2, gives the optional
        // message.
        if (updateRequiredValue == 1) {
            updateMessage = "Outdated version please update to latest version!...";
            updateRequired = true;
        }

        final boolean required = updateRequired, removed = appRemoved;

        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (removed)
                            openPlayStoreListing(removedApp);
                        else {
                            openAppPage();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel closes the screen only for a required update, which needs the
                        // context to be an Activity; otherwise it just dismisses the dialog.
                        if (required || removed) {
                            ((Activity) context).finish();
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the back button or an outside touch can't dismiss it; the user must
        // press a button.
        builder.setCancelable(false)
                .setTitle("Update")
                .setMessage(updateMessage)
                .setPositiveButton("Update", alertListener)
                .setNegativeButton("Cancel", alertListener)
                .show();

    }


    public static void check(Context context) {

        new UpdateChecker(context);
    }

    private void openPlayStoreListing(String removedApp) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + removedApp));
        context.startActivity(intent);

    }

    private void checkVersion(String versionCodeString, String updateTypeString, String removedApp) {
        // Parsing happens outside the try, so a non-numeric value throws NumberFormatException,
        // which the NameNotFoundException handler does not catch.
        int versionCode = Integer.parseInt(versionCodeString.trim());
        int updateType = Integer.parseInt(updateTypeString.trim());
        try {
            int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            // Strictly greater: remote 12 against installed 10 shows the dialog, while 10 against
            // 10 shows nothing.
            if (versionCode > currentVersionCode) {
                showUpdateDialog(updateType, removedApp);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
