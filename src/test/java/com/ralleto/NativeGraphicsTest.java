package com.ralleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.AppActivities.OpenSingleChatActivity;
import com.ralleto.AppActivities.VideoPlayerActivity;
import com.ralleto.LClasses.StoragePaths;
import com.ralleto.NotiService.NotiService_Sticky;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The screens that show real images, and the rotate control, under native graphics (the start
 * command's mode).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeGraphicsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.useExternalStorage();
        TestSupport.startStandIns();
        app = RuntimeEnvironment.getApplication();
    }

    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void theMainScreenShowsRealImages() throws Exception {
        StoragePaths.imagesDir.mkdirs();
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(StoragePaths.imagesDir, name))) {
                picture().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").getView().findViewById(R.id.grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        ImageView thumbnail = grid.getAdapter().getView(0, null, grid).findViewById(R.id.media_thumbnail);
        assertEquals(4, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theDeletedMessageAlertOpensAChatWithASavedIcon() {
        NotiService_Sticky service = Robolectric.buildService(NotiService_Sticky.class).create().get();
        for (String text : Arrays.asList("hi", "This message was deleted")) {
            Notification notification = new Notification.Builder(app, "chat").setSmallIcon(R.drawable.logo)
                    .setContentTitle("Alice").setContentText(text).build();
            notification.largeIcon = picture();
            service.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, 0,
                    notification, Process.myUserHandle(), System.currentTimeMillis()));
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        OpenSingleChatActivity chat = Robolectric.buildActivity(OpenSingleChatActivity.class,
                shadowOf(shadowOf(manager).getNotification(84900997).contentIntent).getSavedIntent()).setup().get();
        ImageView icon = chat.findViewById(R.id.user_icon);
        assertEquals(16, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theRotateControlShowsItsWordAndATapThereRotates() {
        VideoPlayerActivity.launch(app, Arrays.asList(new File("/v/a.mp4")), 0);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        View rotation = player.findViewById(R.id.imageview_rotation);
        ViewGroup frame = (ViewGroup) rotation.getParent();
        TextView word = (TextView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals("Rotate", word.getText().toString());
        assertTrue(word.isShown());

        int[] at = new int[2];
        word.getLocationInWindow(at);
        float x = at[0] + word.getWidth() / 2f, y = at[1] + word.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = player.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }
}
