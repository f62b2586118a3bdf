/*
 * Wraps a VideoView in an inflated layout with a title and play/pause, previous and next buttons,
 * and switches the controls and the window's system bars together. setAutoPlay,
 * setHideControlsOnPlay and attachWindow must be called before setSource to affect that source,
 * since setSource starts playback at once when autoPlay is set. Previous and next are forwarded to
 * VideoPlayerActivity's static playPrevious and playNext. Tapping the view toggles the controls,
 * and pausing always brings them back.
 */
package com.ralleto.VideoPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.AppActivities.VideoPlayerActivity;

/**
 * A video view with a title and play/pause, previous and next controls. With hide-controls-on-play
 * the controls hide once a video plays, taking the attached window fullscreen, and a tap brings
 * them back.
 */
public class BetterVideoPlayer extends FrameLayout {

    /**
     * The title over the video, set by VideoPlayerActivity for each file it plays.
     */
    public static TextView titleView;

    private final VideoView videoView;
    private final View controls;
    private final Button playButton;
    /**
     * Read both in setSource and in the prepared callback, so changing it between those two points
     * changes what happens.
     */
    private boolean autoPlay;
    private boolean hideControlsOnPlay;
    /**
     * Null until attachWindow; without a window only the controls and title change and the system
     * bars stay as they are.
     */
    private Window window;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.better_video_player, this, true);
        videoView = findViewById(R.id.bvp_video);
        // The static field is overwritten by every new player, so with two players it points at
        // the title of the last one created.
        titleView = findViewById(R.id.bvp_title);
        controls = findViewById(R.id.bvp_controls);
        playButton = findViewById(R.id.bvp_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label on the button is updated alongside, but the choice follows the
                // VideoView's actual playing state.
                if (videoView.isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        });
        findViewById(R.id.bvp_previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerActivity.playPrevious();
            }
        });
        findViewById(R.id.bvp_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerActivity.playNext();
            }
        });
        // Playback only begins once the video is prepared, so that is when the controls hide.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Covers a start() that ran in setSource before the video was ready; hiding
                // controls that are already hidden changes nothing visible.
                if (autoPlay && hideControlsOnPlay) {
                    showControls(false);
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the controls' own visibility, so the title and system bars follow whatever
                // state the controls were in.
                showControls(controls.getVisibility() != VISIBLE);
            }
        });
    }

    private void start() {
        videoView.start();
        playButton.setText("Pause");
        if (hideControlsOnPlay) {
            showControls(false);
        }
    }

    private void showControls(boolean show) {
        controls.setVisibility(show ? VISIBLE : GONE);
        titleView.setVisibility(show ? VISIBLE : GONE);
        if (window != null) {
            // 0 clears the flags and brings the bars back; IMMERSIVE_STICKY hides them again after
            // a swipe reveals them briefly.
            window.getDecorView().setSystemUiVisibility(show ? 0 : SYSTEM_UI_FLAG_FULLSCREEN
                    | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void setSource(Uri source) {
        videoView.setVideoURI(source);
        // start() follows setVideoURI directly; VideoView holds the start until the source is
        // prepared.
        if (autoPlay) {
            start();
        }
    }

    public void reset() {
        // Stops playback without touching the controls, which stay as they were.
        videoView.stopPlayback();
        playButton.setText("Play");
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideControlsOnPlay(boolean hideControlsOnPlay) {
        this.hideControlsOnPlay = hideControlsOnPlay;
    }

    public void attachWindow(Window window) {
        this.window = window;
    }

    public void pause() {
        videoView.pause();
        playButton.setText("Play");
        // Pausing always shows the controls, whether or not hideControlsOnPlay is set.
        showControls(true);
    }
}
