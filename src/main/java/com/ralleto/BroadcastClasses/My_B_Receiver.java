/*
 * Reacts to media-scanner broadcasts by copying or moving newly scanned WhatsApp media into the
 * app's own folders. onReceive first tries to start the NewfileReciever service. It then reads six
 * boolean preferences and picks a category by matching folder names in the scanned file's path.
 * Finally it hands the path, the bare file name and a target directory to one of three copy
 * helpers. The move helper deletes the source and rescans both paths, the scan helper copies and
 * rescans only the target, and the plain helper copies with no scan at all. Each helper runs on
 * its own AsyncTask, so onReceive returns before any copy finishes.
 */
package com.ralleto.BroadcastClasses;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.ralleto.AppActivities.StartupScreenActivity;
import com.ralleto.BackgroundService.NewfileReciever;
import com.ralleto.LClasses.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives broadcasts on the main thread and keeps no state between them beyond the preference
 * holders below.
 */
public class My_B_Receiver extends BroadcastReceiver {
    /**
     * These holders are reassigned on every onReceive call and read only there, so they carry
     * nothing from one broadcast to the next.
     */
    SharedPreferences imagePrefs;
    SharedPreferences videoPrefs;
    SharedPreferences audioPrefs;
    SharedPreferences documentPrefs;
    SharedPreferences movePrefs;
    SharedPreferences hidePrefs;


    /**
     * Copies inputPath to outputPath/inputFile on a background thread, deletes the source, then
     * asks the media scanner to re-index both paths. Errors are only logged. If reading or writing
     * throws, control jumps to the catch before the delete, so the source stays where it was.
     */
    @SuppressLint("StaticFieldLeak")
    private void moveFileWithScan(Context context, final String inputPath,
                                  final String inputFile, final String outputPath) {

        // The anonymous task captures the context, so the context stays referenced until the copy
        // ends.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                InputStream in = null;

                OutputStream out = null;

                try {
                    in = new FileInputStream(inputPath);
                    out = new FileOutputStream(outputPath + "/" + inputFile);



                    // Copies in 1 KB chunks. read returns -1 at end of file, and only the count
                    // actually read is written, so a final partial chunk of 300 bytes writes
                    // exactly 300.
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // The streams are closed before the delete so the source is no longer held
                    // open. The finally block closes them again, which has no effect on
                    // already-closed file streams.
                    in.close();

                    // write the output file
                    out.flush();
                    out.close();
                    // delete the original file
                    new File(inputPath).delete();


                    // On KitKat and later each path gets its own scan request. The deleted source
                    // is scanned so its index entry is dropped, and the new file so it is added.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // One Intent object is reused for both sends, and setData replaces the URI
                        // between them.
                        mediaScanIntent
                                .setData(Uri
                                        .fromFile(new File(inputPath)));
                        context.sendBroadcast(mediaScanIntent);
                        mediaScanIntent.setData(Uri
                                .fromFile(new File(outputPath + "/" + inputFile)));
                        context.sendBroadcast(mediaScanIntent);
                    } else {

                        // Before KitKat a media-mounted broadcast over the whole external storage
                        // root requests a full rescan instead of per-file scans.
                        context.sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_MOUNTED, Uri
                                .parse("file://"
                                        + Environment
                                        .getExternalStorageDirectory())));
                    }

                    // A scan of the new file is sent on every API level, so on KitKat and later
                    // the target is requested twice.
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .fromFile(new File(outputPath + "/" + inputFile))));

                } catch (FileNotFoundException fnfe1) {

                    Log.e("tag", fnfe1.getMessage());
                } catch (Exception e) {

                    Log.e("tag", e.getMessage());
                } finally {
                    // Closes again whichever streams were opened, covering the case where an
                    // exception skipped the explicit closes. Failures while closing are swallowed.
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (Exception e) {
                    }
                }

                // The Void task always returns null and has no onPostExecute, so callers get no
                // signal of success or failure.
                return null;
            }

        }.execute();

    }

    /**
     * Does the same copy as moveFileWithScan but keeps the source, scans only the new file, and
     * swallows every exception without logging it.
     */
    @SuppressLint("StaticFieldLeak")
    private void copyFileWithScan(Context context, final String inputPath,
                                  final String inputFile, final String outputPath) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                InputStream in = null;

                OutputStream out = null;

                try {
                    in = new FileInputStream(inputPath);
                    out = new FileOutputStream(outputPath + "/" + inputFile);



                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();

                    // write the output file
                    out.flush();
                    out.close();


                    // Only the target path is scanned here, because the source still exists
                    // unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                        mediaScanIntent.setData(Uri
                                .fromFile(new File(outputPath + "/" + inputFile)));
                        context.sendBroadcast(mediaScanIntent);
                    } else {

                        context.sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_MOUNTED, Uri
                                .parse("file://"
                                        + Environment
                                        .getExternalStorageDirectory())));
                    }

                    context.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .fromFile(new File(outputPath + "/" + inputFile))));

                } catch (Exception e) {
                } finally {
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (Exception e) {
                    }
                }

                return null;
            }

        }.execute();

    }

    /**
     * Copies without any media scan. It is used for the dot-prefixed hidden targets, so no scan
     * request is ever sent for these copies. Errors are logged.
     */
    @SuppressLint("StaticFieldLeak")
    private void copyFile(Context context, final String inputPath,
                          final String inputFile, final String outputPath) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(inputPath);
                    out = new FileOutputStream(outputPath + "/" + inputFile);

                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // The explicit close before the finally block means the output is complete
                    // once the loop exits without throwing.
                    in.close();

                    // write the output file
                    out.flush();
                    out.close();
                } catch (FileNotFoundException fnfe1) {

                    Log.e("tag", fnfe1.getMessage());
                } catch (Exception e) {

                    Log.e("tag", e.getMessage());
                } finally {
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (Exception e) {
                    }
                }

                return null;
            }

        }.execute();

    }


    /**
     * Runs for every broadcast this receiver is registered for. The file work goes to the
     * AsyncTasks, and the outer catch swallows any failure, including a null action or null data.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        try {
            // From Android O a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, NewfileReciever.class));
            } else {
                context.startService(new Intent(context, NewfileReciever.class));
            }
        } catch (Exception e) {
        }
        // A start refused in the background leaves the copy below to run.
        try {


            // Each media category defaults to true, so it is collected until the user turns it
            // off. Move (checked7) and hide (checked8) default to false, so a fresh install copies
            // into the visible folders.
            imagePrefs = context.getSharedPreferences("btnimage", Context.MODE_PRIVATE);
            boolean saveImages = imagePrefs.getBoolean("checked1", true);
            videoPrefs = context.getSharedPreferences("btnvideo", Context.MODE_PRIVATE);
            boolean saveVideos = videoPrefs.getBoolean("checked2", true);
            audioPrefs = context.getSharedPreferences("btnaudio", Context.MODE_PRIVATE);
            boolean saveAudio = audioPrefs.getBoolean("checked3", true);
            documentPrefs = context.getSharedPreferences("btndocument", Context.MODE_PRIVATE);
            boolean saveDocuments = documentPrefs.getBoolean("checked4", true);
            movePrefs = context.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE);
            boolean moveFiles = movePrefs.getBoolean("checked7", false);
            hidePrefs = context.getSharedPreferences("btnhidedata", Context.MODE_PRIVATE);
            boolean hideFiles = hidePrefs.getBoolean("checked8", false);


            // Creates the directories before any branch so the copy targets exist;
            // FileOutputStream throws when its parent directory is missing.
            StartupScreenActivity.createAppDirectories();
            // Only scan-file broadcasts carry a file URI to act on. Any other action ends here,
            // after the directories have been created.
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {

                StartupScreenActivity.createAppDirectories();


                // Categories are tried in the order image, video, document, audio, and the first
                // one whose folder name matches and whose preference is on wins. A path that
                // matches none, or whose category is off, is ignored. Example: ".../WhatsApp
                // Video/VID-1.mp4" with saveVideos true takes the video branch.
                if ((intent.getData().getPath().contains("WhatsApp Business Images")
                        || intent.getData().getPath().contains("WhatsApp Images")) && saveImages) {

                    // Takes the text after the last slash as the bare file name, so "/x/WhatsApp
                    // Images/IMG-1.jpg" gives "IMG-1.jpg". For a path with no slash, lastIndexOf
                    // gives -1, so the whole path is kept.
                    final String fileName = intent.getData().getPath().substring(intent.getData().getPath().lastIndexOf("/") + 1);
                    // Move takes precedence over hide. When both are on, the file is moved to the
                    // visible folder, and the hidden folder is used only for copies.
                    if (moveFiles) {
                        moveFileWithScan(context, intent.getData().getPath(), fileName, StoragePaths.imagesDir.getPath());

                    } else {
                        if (hideFiles) {
                            copyFile(context, intent.getData().getPath(), fileName, StoragePaths.hiddenImagesDir.getPath());
                        } else {
                            copyFileWithScan(context, intent.getData().getPath(), fileName, StoragePaths.imagesDir.getPath());
                        }
                    }

                } else if ((intent.getData().getPath().contains("WhatsApp Business Video")
                        || intent.getData().getPath().contains("WhatsApp Video")
                        || intent.getData().getPath().contains("WhatsApp Animated Gifs")) && saveVideos) {

                    // Animated GIF folders are filed with videos and go to the same video
                    // directories.
                    final String fileName = intent.getData().getPath().substring(intent.getData().getPath().lastIndexOf("/") + 1);


                    if (moveFiles) {
                        moveFileWithScan(context, intent.getData().getPath(), fileName, StoragePaths.videosDir.getPath());
                    } else {
                        if (hideFiles) {
                            copyFile(context, intent.getData().getPath(), fileName, StoragePaths.hiddenVideosDir.getPath());

                        } else {
                            copyFileWithScan(context, intent.getData().getPath(), fileName, StoragePaths.videosDir.getPath());
                        }
                    }

                } else if ((intent.getData().getPath().contains("WhatsApp Business Documents")
                        || intent.getData().getPath().contains("WhatsApp Documents")) && saveDocuments) {

                    // Business and regular document folders share one destination, so files with
                    // the same name from both overwrite each other.
                    final String fileName = intent.getData().getPath().substring(intent.getData().getPath().lastIndexOf("/") + 1);

                    if (moveFiles) {
                        moveFileWithScan(context, intent.getData().getPath(), fileName, StoragePaths.documentsDir.getPath());
                    } else {
                        if (hideFiles) {
                            copyFile(context, intent.getData().getPath(), fileName, StoragePaths.hiddenDocumentsDir.getPath());
                        } else {
                            copyFileWithScan(context, intent.getData().getPath(), fileName, StoragePaths.documentsDir.getPath());
                        }
                    }

                } else if ((intent.getData().getPath().contains("WhatsApp Business Audio")
                        || intent.getData().getPath().contains("WhatsApp Audio")) && saveAudio) {

                    // Audio is the last category tested, so a path whose folder name matched an
                    // earlier category never reaches it.
                    final String fileName = intent.getData().getPath().substring(intent.getData().getPath().lastIndexOf("/") + 1);

                    if (moveFiles) {
                        moveFileWithScan(context, intent.getData().getPath(), fileName, StoragePaths.audioDir.getPath());
                    } else {
                        if (hideFiles) {
                            copyFile(context, intent.getData().getPath(), fileName, StoragePaths.hiddenAudioDir.getPath());
                        } else {
                            copyFileWithScan(context, intent.getData().getPath(), fileName, StoragePaths.audioDir.getPath());
                        }
                    }

                }

            }


        } catch (Exception e) {
        }
    }
}
