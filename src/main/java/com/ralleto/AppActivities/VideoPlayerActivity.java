/*
 * Plays a list of local video files full screen, with next and previous navigation. launch stores
 * the list and start index in static fields before starting the activity with a plain intent, so
 * launch must run first; onCreate reads that state and loads the file. The static playNext and
 * playPrevious step through the same list, skipping names not ending in "mp4". They reuse the
 * static player view and its static title view, so they only work after onCreate has assigned the
 * player. A button toggles the requested screen orientation.
 */
package com.ralleto.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.VideoPlayer.BetterVideoPlayer;

import java.io.File;
import java.util.List;

public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * Static so the static navigation methods can reach it; it is assigned in onCreate.
     */
    public static BetterVideoPlayer player;
    ImageView rotationButton;
    File currentFile;
    public static List<File> videoFiles;
    public static int currentIndex;

    /**
     * A null context only records the list and index; any failure to start the activity is
     * swallowed.
     */
    public static void launch(Context context, List<File> files, int i) {
        videoFiles = files;
        currentIndex = i;
        if (context != null) {
            try {
                context.startActivity(new Intent(context, VideoPlayerActivity.class));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Searches forward from the entry after currentIndex for the first name ending in "mp4", loads
     * it and moves the index there; at the last entry, or with no later match, nothing changes.
     * Example: [a.mp4, b.jpg, c.mp4] at index 0 skips b.jpg and plays c.mp4, leaving the index at
     * 2. The suffix test is case-sensitive.
     */
    public static void playNext() {
        int size = videoFiles.size();
        int i = currentIndex;
        if (size != i + 1) {
            if (i + 1 < videoFiles.size()) {
                int index = i + 1;
                if (index > 0) {
                    for(int a = index; a< videoFiles.size(); a++){
                        if (videoFiles.get(a).getName().endsWith("mp4")) {
                            File nextFile = videoFiles.get(a);
                            if (nextFile.getName().endsWith("mp4")) {
                                player.reset();
                                player.setSource(Uri.fromFile(nextFile));
                                BetterVideoPlayer.titleView.setText(nextFile.getName());
                                currentIndex = a;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of playNext scanning backward; from index 2 it checks entry 1 and then entry 0, and
     * at index 0 it does nothing.
     */
    public static void playPrevious() {
        int i = currentIndex;
        if (i != 0) {
            if (i - 1 < videoFiles.size()) {
                int index = i - 1;
                if (index >= 0) {
                    for(int a = index; a>= 0; a--){
                        if (videoFiles.get(a).getName().endsWith("mp4")) {
                            File nextFile = videoFiles.get(a);
                            if (nextFile.getName().endsWith("mp4")) {
                                player.reset();
                                player.setSource(Uri.fromFile(nextFile));
                                BetterVideoPlayer.titleView.setText(nextFile.getName());
                                currentIndex = a;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        player = findViewById(R.id.bvp);
        rotationButton = findViewById(R.id.imageview_rotation);
        // A screen restored after the process was killed has no list: it closes.
        if (videoFiles == null) {
            finish();
            return;
        }
        // The index comes from launch; one outside the list makes get throw.
        currentFile = videoFiles.get(currentIndex);
        player.setAutoPlay(true);
        player.setSource(Uri.fromFile(currentFile));
        BetterVideoPlayer.titleView.setText(currentFile.getName());
        rotationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int orientation;
                // Example: tapping in portrait requests landscape, and tapping in landscape
                // requests portrait.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                setRequestedOrientation(orientation);
            }
        });
        player.setHideControlsOnPlay(true);
        player.attachWindow(getWindow());
    }

    /**
     * Pausing before super stops playback as soon as the screen leaves the foreground.
     */
    public void onPause() {
        player.pause();
        super.onPause();
    }
}
