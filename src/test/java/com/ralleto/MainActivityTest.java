/*
 * Builds the main screen over a fresh storage root with startStandIns running, then has it fill a
 * PopupMenu's Menu so its items can be selected without an action bar. One test confirms the
 * purchase dialog with no billing service to bind. The other reads the settings' defaults and
 * checks that toggling them changes whether and where a scanned image is copied.
 */
package com.ralleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.LClasses.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * J11 and J13: the main screen's options menu, for the purchase dialog and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;
    private Menu menu;

    @Before
    public void setUp() throws Exception {
        TestSupport.useExternalStorage();
        TestSupport.startStandIns();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // PopupMenu only provides a real Menu to inflate into; the anchor view just has to exist.
        menu = new PopupMenu(main, main.findViewById(R.id.view_pager)).getMenu();
        main.onCreateOptionsMenu(menu);
    }

    @Test
    public void purchaseWithoutStoreBillingAnswersNotInitialized() {
        // startStandIns declared the billing action unbindable, so confirming the dialog reaches
        // the not-initialized branch.
        main.onOptionsItemSelected(menu.findItem(R.id.purchase));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Billing not initialized.", ShadowToast.getTextOfLatestToast());
        // Nothing is recorded as bought: the Value key never appears.
        assertFalse(main.getSharedPreferences("check_Purchased", 0).contains("Value"));
    }

    @Test
    public void settingsShowTheReadersDefaultsAndDecideWhatIsCopied() throws Exception {
        // With no preferences stored yet these are the defaults: images and statuses saved, move
        // and hide off.
        assertTrue(menu.findItem(R.id.save_images).isChecked());
        assertTrue(menu.findItem(R.id.save_statuses).isChecked());
        assertFalse(menu.findItem(R.id.move_files).isChecked());
        assertFalse(menu.findItem(R.id.hide_files).isChecked());

        File images = new File(StoragePaths.externalStoragePath, "WhatsApp/Media/WhatsApp Images");
        main.onOptionsItemSelected(menu.findItem(R.id.save_images));
        // Read with a default of true, so getting false proves the toggle stored false under
        // checked1.
        assertFalse(main.getSharedPreferences("btnimage", 0).getBoolean("checked1", true));
        TestSupport.scan(TestSupport.write(images, "IMG-1.jpg"));
        File audio = TestSupport.write(new File(StoragePaths.externalStoragePath, "WhatsApp/Media/WhatsApp Audio"), "AUD-1.mp3");
        TestSupport.scan(audio);
        // Copies run one after another, so once the audio is there the image has had its turn.
        TestSupport.waitFor(() -> new File(StoragePaths.audioDir, "AUD-1.mp3").exists());
        assertFalse(new File(StoragePaths.imagesDir, "IMG-1.jpg").exists());

        // Selecting save_images again turns it back on, and hide_files then sends the next image
        // to the hidden folder only.
        main.onOptionsItemSelected(menu.findItem(R.id.save_images));
        main.onOptionsItemSelected(menu.findItem(R.id.hide_files));
        assertTrue(main.getSharedPreferences("btnhidedata", 0).getBoolean("checked8", false));
        TestSupport.scan(TestSupport.write(images, "IMG-2.jpg"));
        TestSupport.waitFor(() -> new File(StoragePaths.hiddenImagesDir, "IMG-2.jpg").exists());
        assertFalse(new File(StoragePaths.imagesDir, "IMG-2.jpg").exists());
    }
}
