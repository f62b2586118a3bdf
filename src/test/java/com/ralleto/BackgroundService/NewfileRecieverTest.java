/*
 * Starts the foreground media-watching service over a fresh external storage tree. It checks that
 * files moved into watched folders are copied out, that a second start command replaces the folder
 * observers, and that removing the task schedules the service again. The two helpers use
 * reflection on RecursiveMediaObserver to hand it move events.
 */
package com.ralleto.BackgroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.FileObserver;

import com.ralleto.LClasses.StoragePaths;
import com.ralleto.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * J7: the foreground service watches the WhatsApp media folders and copies new voice notes and
 * statuses.
 */
@RunWith(RobolectricTestRunner.class)
public class NewfileRecieverTest {

    private static List<?> directoryObservers(RecursiveMediaObserver observer) throws Exception {
        Field field = RecursiveMediaObserver.class.getDeclaredField("directoryObservers");
        field.setAccessible(true);
        return (List<?>) field.get(observer);
    }

    /** Robolectric's FileObserver reports no MOVED_TO: hand it to the folder's observer as the system would. */
    private static void moveInto(RecursiveMediaObserver observer, File folder, String name) throws Exception {
        // The file exists before the event, as after a real move, so the copy has content to read.
        TestSupport.write(folder, name);
        for (Object directoryObserver : directoryObservers(observer)) {
            RecursiveMediaObserver.DirectoryObserver watcher = (RecursiveMediaObserver.DirectoryObserver) directoryObserver;
            // Only the watcher for this exact folder gets the event, and the name is relative to
            // that folder.
            if (new File(watcher.path).equals(folder)) {
                watcher.onEvent(FileObserver.MOVED_TO, name);
            }
        }
    }

    @Test
    public void copiesNewVoiceNotesAndStatusesWhileRunningInTheForeground() throws Exception {
        File media = new File(TestSupport.useExternalStorage(), "WhatsApp/Media");
        File voiceNotes = new File(media, "WhatsApp Voice Notes/202450");
        File statuses = new File(media, ".Statuses");
        // The folders exist before the service starts so the observer has a watcher for each,
        // including the nested voice-note folder that moveInto must find.
        voiceNotes.mkdirs();
        statuses.mkdirs();
        new File(media.getParentFile().getParentFile(), "WhatsApp Business/Media").mkdirs();

        ServiceController<NewfileReciever> controller = Robolectric.buildService(NewfileReciever.class).create().startCommand(0, 1);
        NewfileReciever service = controller.get();
        assertEquals(99988303, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        moveInto(service.mediaObserver, voiceNotes, "PTT-1.opus");
        TestSupport.waitFor(() -> new File(StoragePaths.voiceNotesDir, "PTT-1.opus").exists());

        RecursiveMediaObserver first = service.mediaObserver;
        // After a second start the first observer's watcher list is null, and
        // service.mediaObserver refers to the new one used below.
        controller.startCommand(0, 2);
        assertNull(directoryObservers(first));

        // commit writes synchronously, so the hide preference is in place before the event is
        // handled.
        service.getSharedPreferences("btnhidedata", Context.MODE_PRIVATE).edit().putBoolean("checked8", true).commit();
        moveInto(service.mediaObserver, statuses, "status.jpg");
        TestSupport.waitFor(() -> new File(StoragePaths.hiddenStatusDir, "status.jpg").exists());
        // statusDir must exist for list() to be non-null, and hiding leaves it empty: the status
        // went only to the hidden folder.
        assertEquals(0, StoragePaths.statusDir.list().length);

        // A null intent is enough to trigger the restart; the alarm's PendingIntent is unwrapped
        // to check that it starts this service again.
        service.onTaskRemoved(null);
        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        assertEquals(NewfileReciever.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }
}
