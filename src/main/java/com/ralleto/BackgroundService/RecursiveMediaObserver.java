/*
 * Watches a whole directory tree by creating one DirectoryObserver per directory found when
 * startWatching runs. Each of them forwards its events, with the full path, to this class's
 * onEvent, which is the only route events take because the outer observer is never started itself.
 * onEvent acts only on MOVED_TO: it reads the user's toggles from shared preferences and copies
 * files whose path contains a voice-notes or statuses folder into the app's own directories. With
 * hiding on, files go to the hidden directories with a plain copy; otherwise they go to the
 * visible directories with a media-scan broadcast. Copies run on AsyncTask background threads, so
 * onEvent returns at once.
 */
package com.ralleto.BackgroundService;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import com.ralleto.AppActivities.StartupScreenActivity;
import com.ralleto.LClasses.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class RecursiveMediaObserver extends FileObserver {
    public static int watchMask = 3016;

    private String rootPath;
    private int eventMask;
    /**
     * Null means not watching; startWatching and stopWatching use this to ignore repeated calls.
     */
    private List<DirectoryObserver> directoryObservers;
    private SharedPreferences movePrefs;
    private SharedPreferences voicePrefs;
    private SharedPreferences statusPrefs;
    private SharedPreferences hideDataPrefs;

    private Context context;

    private RecursiveMediaObserver(String rootPath, int eventMask) {
        super(rootPath, eventMask);
        this.rootPath = rootPath;
        this.eventMask = eventMask;
    }

    /**
     * This constructor always watches all event types; the private one keeps the mask so each
     * directory observer gets the same one.
     */
    RecursiveMediaObserver(String rootPath, Context context) {
        this(rootPath, FileObserver.ALL_EVENTS);
        this.context = context;
    }

    /**
     * Streams the source into outputPath/inputFile in 1 KB chunks, overwriting any existing file,
     * then asks the media scanner to index it. Errors are only logged, and nothing reports
     * completion.
     */
    @SuppressLint("StaticFieldLeak")
    private void copyFileAndScan(final Context context, final String inputPath, final String inputFile, final String outputPath) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try (InputStream in = new FileInputStream(inputPath);
                     OutputStream out = new FileOutputStream(outputPath + "/" + inputFile)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.flush();
                    out.close();
                    // From KitKat on, a scan request covers the single new file; older releases
                    // get a mount broadcast for all of external storage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(new File(outputPath + "/" + inputFile));
                        mediaScanIntent.setData(contentUri);
                        context.sendBroadcast(mediaScanIntent);
                    } else {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPath + "/" + inputFile))));
                } catch (FileNotFoundException fnfe1) {
                    Log.e("tag", fnfe1.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * The same copy without any scanner broadcast, so the media scanner is not asked to index the
     * file.
     */
    @SuppressLint("StaticFieldLeak")
    private void copyFile(final Context context, final String inputPath, final String inputFile, final String outputPath) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                try (InputStream in = new FileInputStream(inputPath);
                     OutputStream out = new FileOutputStream(outputPath + "/" + inputFile)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.flush();
                    out.close();
                } catch (FileNotFoundException fnfe1) {
                    Log.e("tag", fnfe1.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Other event types fall through the switch and are ignored.
     */
    @Override
    public void onEvent(int event, String path) {
        switch (event) {
            case FileObserver.MOVED_TO:

                // Rebuilds any target directory removed since the last copy, so the copy below can
                // open its output file.
                StartupScreenActivity.createAppDirectories();

                movePrefs = context.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE);
                movePrefs.getBoolean("checked7", false);

                voicePrefs = context.getSharedPreferences("btnvoice", Context.MODE_PRIVATE);
                // Voice and status saving default to on, and hiding defaults to off, when the
                // preferences were never written.
                boolean voiceSaveState = voicePrefs.getBoolean("checked5", true);

                statusPrefs = context.getSharedPreferences("btnstatus", Context.MODE_PRIVATE);
                boolean statusSaveState = statusPrefs.getBoolean("checked6", true);

                hideDataPrefs = context.getSharedPreferences("btnhidedata", Context.MODE_PRIVATE);
                boolean hideDataState = hideDataPrefs.getBoolean("checked8",false);

                // Example: ".../Media/.Statuses/abc.jpg" gives the name "abc.jpg", matches the
                // status branch and is copied to statusDir with a scan unless hiding is on.
                String name = path.substring(path.lastIndexOf("/") + 1);



                // The test is a substring of the full path, so files in any nested folder below a
                // voice-notes folder match; voice notes are checked before statuses.
                if ((path.contains("WhatsApp Business Voice Notes") || path.contains("WhatsApp Voice Notes")) && voiceSaveState) {
                    if (hideDataState){
                        copyFile(context, path, name, StoragePaths.hiddenVoiceNotesDir.getPath());
                    }else {
                        copyFileAndScan(context, path, name, StoragePaths.voiceNotesDir.getPath());
                    }
                } else if (path.contains(".Statuses") && statusSaveState) {
                    if (hideDataState){
                        copyFile(context, path, name, StoragePaths.hiddenStatusDir.getPath());
                    }else {
                        copyFileAndScan(context, path, name, StoragePaths.statusDir.getPath());
                    }
                }
                break;
        }
    }

    // Registers an observer on the root directory and on every subdirectory below it.
    @Override
    public void startWatching() {
        if (directoryObservers != null) {
            return;
        }
        directoryObservers = new ArrayList<>();
        // Iterative depth-first walk; a directory whose listing is null still gets an observer but
        // contributes no children.
        Stack<String> dirStack = new Stack<>();
        dirStack.push(rootPath);
        while (!dirStack.isEmpty()) {
            String dirPath = dirStack.pop();
            directoryObservers.add(new DirectoryObserver(dirPath, eventMask));
            File observerDir = new File(dirPath);
            File[] files = observerDir.listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (f.isDirectory() && !f.getName().equals(".") && !f.getName().equals("..")) {
                    dirStack.push(f.getPath());
                }
            }
        }
        // All observers start only after the walk has finished.
        for (DirectoryObserver observer : directoryObservers) {
            observer.startWatching();
        }
    }

    @Override
    public void stopWatching() {
        if (directoryObservers == null) {
            return;
        }
        for (DirectoryObserver observer : directoryObservers) {
            observer.stopWatching();
        }
        // Clearing and nulling lets the next startWatching rescan the tree from scratch.
        directoryObservers.clear();
        directoryObservers = null;
    }

    // Forwards events of a single directory to the outer observer with the full path.
    class DirectoryObserver extends FileObserver {
        String path;

        public DirectoryObserver(String path, int mask) {
            super(path, mask);

            this.path = path;
        }

        @Override
        public void onEvent(int event, String s) {
            // Joins the watched directory with the event's relative name so the outer onEvent can
            // match on the full path.
            String newPath = path + "/" + s;
            RecursiveMediaObserver.this.onEvent(event, newPath);
        }
    }
}
