/*
 * Static helpers for the screens: showing or hiding an empty-list view, a confirm dialog with one
 * or two buttons, deleting a list of files and reporting one summary to a ResultListener, and a
 * fixed share text.
 */
package com.ralleto.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.ralleto.g.ResultListener;

import java.io.File;
import java.util.List;

/**
 * Holds no state; every member is static.
 */
public class DialogUtils {

    /**
     * The "no files" text shows only when the list is empty.
     */
    public static void updateEmptyView(int count, View emptyView) {
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Both buttons go to the listener, which tells them apart by the button id it is handed.
     */
    public static void showConfirmDialog(Context context, String title, String message, String positive,
                                         String negative, boolean cancelable, boolean showNegative,
                                         DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, listener);
        if (showNegative) {
            // With showNegative false the negative text is never passed to the builder, so it is
            // ignored.
            builder.setNegativeButton(negative, listener);
        }
        // show() returns at once; the button choice reaches the listener later, on the main
        // thread.
        builder.show();
    }

    /**
     * Deletes every file and tells the listener whether all of them went.
     */
    public static void deleteFiles(Context context, List<File> files, ResultListener listener) {
        int deleted = 0;
        for (File file : files) {
            // Runs on the calling thread one file at a time; File.delete returns false rather than
            // throwing for a missing file or a non-empty directory, so every file is tried.
            if (file.delete()) {
                deleted++;
            }
        }
        // An empty list counts as full success, 0 of 0 giving true and "0 file(s) deleted"; with 3
        // files of which 1 fails, the message is "1 file(s) could not be deleted".
        if (deleted == files.size()) {
            listener.onResult(true, deleted + " file(s) deleted");
        } else {
            listener.onResult(false, (files.size() - deleted) + " file(s) could not be deleted");
        }
    }

    public static String getShareText() {
        return "Shared from WhatsChat Recover";
    }
}
