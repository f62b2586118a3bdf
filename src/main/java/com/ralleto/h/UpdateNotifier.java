/*
 * Asks an update server, by POSTing this app's package name, for the latest version code, an
 * update type and an extra package id. When the server's version is newer, it shows an update
 * dialog. The caller constructs it and calls fetchVersionInfo. The response handler parses the
 * JSON and hands strings to checkVersion, which converts them and calls showUpdateDialog.
 * Depending on the update type, the dialog's buttons open a store listing or close the Activity.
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

import com.ralleto.e.ErrorListener;
import com.ralleto.e.HttpClient;
import com.ralleto.e.NetworkResponse;
import com.ralleto.e.ResponseHandler;

import org.json.JSONObject;

public class UpdateNotifier {

    private Context context;

    /**
     * Only stores the context; nothing is fetched until fetchVersionInfo is called.
     */
    public UpdateNotifier(Context context) {
        this.context = context;
    }

    private void showUpdateDialog(int updateRequiredValue, final String removedApp) {

        String updateMessage = "New Update is available!";
        boolean updateRequired = false;
        boolean appRemoved = false;

        // Type 1 makes the update required, type 2 marks the app as removed and points to another
        // listing, and any other value gives an optional update.
        if (updateRequiredValue == 1) {
            updateMessage = "Outdated version please update to latest version!...";
            updateRequired = true;
        } else if (updateRequiredValue == 2) {
            updateMessage = "App has been removed from play store, download from new Link";
            appRemoved = true;
        }

        final boolean required = updateRequired, removed = appRemoved;

        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // For a removed app, removedApp comes from the extra_info field and is
                        // used as the package id in the store URL.
                        if (removed)
                            openPlayStoreListing(removedApp);
                        else {
                            openOwnStore();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Required and removed cases both close the screen on Cancel, which needs
                        // the context to be an Activity.
                        if (required || removed) {
                            ((Activity) context).finish();
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the user must press Update or Cancel.
        builder.setCancelable(false)
                .setTitle("Update")
                .setMessage(updateMessage)
                .setPositiveButton("Update", alertListener)
                .setNegativeButton("Cancel", alertListener)
                .show();

    }

    private void openPlayStoreListing(String removedApp) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + removedApp));
        context.startActivity(intent);

    }

    private void checkVersion(String versionCodeString, String updateTypeString, String removedApp) {
        // A missing key gives optString's empty string, and parseInt then throws; the handler's
        // catch logs this as a parsing error.
        int versionCode = Integer.parseInt(versionCodeString.trim());
        int updateType = Integer.parseInt(updateTypeString.trim());
        try {
            int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            // Strictly greater: server 12 against installed 10 shows the dialog, while equal codes
            // show nothing.
            if (versionCode > currentVersionCode) {
                showUpdateDialog(updateType, removedApp);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openOwnStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }

    public void fetchVersionInfo() {
        HttpClient httpClient = new HttpClient(context,
                UpdateConfig.serverUrl,
                HttpClient.HttpMethod.POST,
                new ResponseHandler() {
                    @Override
                    public NetworkResponse handle(int statusCode, String rawData) {
                        Log.e("RESPONSE", rawData);
                        try {
                            JSONObject jsonObject = new JSONObject(rawData);
                            // optString turns a boolean false into "false", so either JSON false
                            // or the string "false" passes; a missing key gives "" and skips the
                            // check.
                            if (jsonObject.optString("error").equals("false")) {
                                // optJSONObject returns null when data is missing, and the next
                                // call then throws into the catch below.
                                JSONObject info = jsonObject.optJSONObject("data");
                                info.optString(UpdateConfig.packageKey);
                                String versionCodeString = info.optString(UpdateConfig.versionCodeKey);
                                String updateTypeString = info.optString(UpdateConfig.updateRequiredKey);
                                String removedApp = info.optString(UpdateConfig.extraInfoKey);

                                checkVersion(versionCodeString, updateTypeString, removedApp);

                            }
                        } catch (Exception e) {
                            Log.e("RESPONSE", "Error Parsing Data");

                        }
                        // Always returns null, whether parsing succeeded or failed.
                        return null;
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onError(NetworkResponse response) {
                    }
                }
        );
        // The server looks up version info by this app's package name under the same key that
        // UpdateConfig.packageKey holds.
        httpClient.addParam("pkg_name", context.getPackageName());
        httpClient.execute();
    }
}
