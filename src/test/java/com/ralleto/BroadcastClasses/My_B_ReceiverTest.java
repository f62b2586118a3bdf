/*
 * Writes files under a fresh storage root, sends the receiver a scan for each, and waits until the
 * copy shows up in the matching StoragePaths folder. The cases cover a plain copy, the move and
 * hide preferences, a file outside the media folders, and a context whose foreground service start
 * throws. Preferences are committed before each scan so they already hold when it is handled.
 */
package com.ralleto.BroadcastClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.ralleto.LClasses.StoragePaths;
import com.ralleto.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * J6: a media-scan broadcast, delivered to the receiver the manifest registers, copies a WhatsApp
 * file into the matching folder, or moves it, or copies it hidden, as the preferences say.
 */
@RunWith(RobolectricTestRunner.class)
public class My_B_ReceiverTest {

    private Application app;
    private File media;

    @Before
    public void setUp() {
        // Storage is emptied and re-pointed for every test, so a file left by one case can't
        // satisfy another's wait.
        media = new File(TestSupport.useExternalStorage(), "WhatsApp/Media");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aReceivedImageIsCopiedIntoTheImagesFolder() throws Exception {
        File image = TestSupport.write(new File(media, "WhatsApp Images"), "IMG-1.jpg");
        TestSupport.scan(image);
        TestSupport.waitFor(() -> new File(StoragePaths.imagesDir, "IMG-1.jpg").exists());
        // Without the move preference the source stays where it was.
        assertTrue(image.exists());
    }

    @Test
    public void withMoveSetAVideoIsMovedAndWithHideSetADocumentGoesToTheHiddenFolder() throws Exception {
        app.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE).edit().putBoolean("checked7", true).commit();
        File video = TestSupport.write(new File(media, "WhatsApp Video"), "VID-1.mp4");
        TestSupport.scan(video);
        // With checked7 set in btncheckbox, the wait ends only once the copy exists and the source
        // is gone.
        TestSupport.waitFor(() -> new File(StoragePaths.videosDir, "VID-1.mp4").exists() && !video.exists());

        // Move is switched off again so the document shows hiding on its own.
        app.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE).edit().putBoolean("checked7", false).commit();
        app.getSharedPreferences("btnhidedata", Context.MODE_PRIVATE).edit().putBoolean("checked8", true).commit();
        File document = TestSupport.write(new File(media, "WhatsApp Documents"), "DOC-1.pdf");
        TestSupport.scan(document);
        TestSupport.waitFor(() -> new File(StoragePaths.hiddenDocumentsDir, "DOC-1.pdf").exists());
        // Hiding puts the file only in the hidden folder; the visible documents folder gets
        // nothing.
        assertFalse(new File(StoragePaths.documentsDir, "DOC-1.pdf").exists());
    }

    @Test
    public void aFileOutsideTheWhatsAppFoldersIsNotCopied() throws Exception {
        TestSupport.scan(TestSupport.write(new File(StoragePaths.externalStoragePath, "Download"), "IMG-2.jpg"));
        File audio = TestSupport.write(new File(media, "WhatsApp Audio"), "AUD-1.mp3");
        TestSupport.scan(audio);
        // Copies run one after another, so once the audio is there the first scan has had its turn.
        TestSupport.waitFor(() -> new File(StoragePaths.audioDir, "AUD-1.mp3").exists());
        // An empty imagesDir shows the image from Download was ignored.
        assertEquals(0, StoragePaths.imagesDir.list().length);
    }

    @Test
    public void aRefusedServiceStartStillCopiesTheFile() throws Exception {
        File image = TestSupport.write(new File(media, "WhatsApp Images"), "IMG-3.jpg");
        Context inBackground = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                // Throwing here matches a system that refuses the start while the app is in the
                // background; the file must be copied all the same.
                throw new IllegalStateException("app is in background");
            }
        };
        // Called directly rather than through scan, so that the throwing context is the one the
        // receiver gets.
        new My_B_Receiver().onReceive(inBackground, new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(image)));
        TestSupport.waitFor(() -> new File(StoragePaths.imagesDir, "IMG-3.jpg").exists());
    }
}
