/*
 * Checks the player on a three-entry list whose middle file is an image. It must start on the
 * chosen file, and next and previous must skip the image and stop at both ends. A tap on the
 * rotate label must turn the screen, and pausing must stop the video.
 */
package com.ralleto.AppActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.VideoPlayer.BetterVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * J10: the video player plays the chosen file, steps through the list's mp4 files, rotates and
 * pauses when left.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsStepsThroughTheMp4sRotatesAndPausesWhenLeft() {
        List<File> files = Arrays.asList(new File("/v/a.mp4"), new File("/v/b.jpg"), new File("/v/c.mp4"));
        // The activity is built below without an intent, so it takes the list and start index from
        // the static state that launch leaves (videoFiles, currentIndex).
        VideoPlayerActivity.launch(RuntimeEnvironment.getApplication(), files, 0);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        VideoPlayerActivity activity = controller.get();
        VideoView video = activity.findViewById(R.id.bvp_video);
        TextView title = BetterVideoPlayer.titleView;
        ShadowVideoView shadowVideo = shadowOf(video);

        assertEquals(Uri.fromFile(files.get(0)).toString(), shadowVideo.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        assertEquals("a.mp4", title.getText().toString());

        // From index 0, next passes over b.jpg at index 1 and lands on c.mp4 at index 2.
        activity.findViewById(R.id.bvp_next).performClick();
        assertEquals("c.mp4", title.getText().toString());
        assertEquals(Uri.fromFile(files.get(2)).toString(), shadowVideo.getVideoURIString());
        // At the last mp4 next does nothing; the index stays 2 rather than wrapping to 0.
        activity.findViewById(R.id.bvp_next).performClick();
        assertEquals(2, VideoPlayerActivity.currentIndex);

        // Previous skips b.jpg the same way, and a second press at index 0 stays put.
        activity.findViewById(R.id.bvp_previous).performClick();
        assertEquals("a.mp4", title.getText().toString());
        activity.findViewById(R.id.bvp_previous).performClick();
        assertEquals(0, VideoPlayerActivity.currentIndex);
        assertEquals(Uri.fromFile(files.get(0)).toString(), shadowVideo.getVideoURIString());

        // The word over the rotate control lets a tap through to it.
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.imageview_rotation).getParent();
        // As the last child the label is on top in both drawing and touch order, so a tap on its
        // centre reaches it first.
        TextView word = (TextView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals("Rotate", word.getText().toString());
        int[] at = new int[2];
        word.getLocationInWindow(at);
        // Centre of the label in window coordinates; dispatching through the decor view runs real
        // hit-testing instead of clicking the image directly.
        float x = at[0] + word.getWidth() / 2f, y = at[1] + word.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A view runs its click from ACTION_UP as a posted message, so the looper is idled before
        // the orientation is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
    }

    @Test
    public void aPlayerRestoredWithoutItsListCloses() {
        // Set here because the static list may still hold files from the other test; with it null
        // the activity finishes instead of playing.
        VideoPlayerActivity.videoFiles = null;
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).setup().get().isFinishing());
    }
}
