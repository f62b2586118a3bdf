/*
 * Robolectric tests that build MainActivity over fixture files and drive its view pager to the
 * images (1), statuses (2) and documents (3) pages, then check each grid's cell count, what a
 * tapped cell starts, the action-mode delete, select-all and share, and the no-files text. setUp
 * writes the files before the activity exists. Tests reach a page only through showPage, which
 * steps the pager and idles the main looper so the page's fragment is made and its tasks finish.
 * longPress starts a selection by checking a cell and then returns the fragment's private action
 * mode for menu calls.
 */
package com.ralleto.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.AppActivities.ImageViewerActivity;
import com.ralleto.AppActivities.VideoPlayerActivity;
import com.ralleto.LClasses.StoragePaths;
import com.ralleto.MainActivity;
import com.ralleto.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * J8 and J9: the image, status and document pages of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * The share and open tests expect content URIs under this exact authority rather than file
     * paths.
     */
    private static final String AUTHORITY = "com.messagerecoveryapp.recover.deleted.messages.my.package.name.provider";

    private MainActivity main;
    /**
     * Kept so tests can check which files a delete removed. status2 is the file
     * VideoPlayerActivity is expected to receive.
     */
    private File image1, image2, status2, pdf;

    @Before
    public void setUp() throws Exception {
        TestSupport.useExternalStorage();
        TestSupport.startStandIns();
        image1 = TestSupport.write(StoragePaths.imagesDir, "a.jpg");
        image2 = TestSupport.write(StoragePaths.imagesDir, "b.jpg");
        // Three status files across statusDir and hiddenStatusDir: the statuses grid is expected
        // to hold all 3, with s2.mp4 as cell 1.
        TestSupport.write(StoragePaths.statusDir, "s1.jpg");
        status2 = TestSupport.write(StoragePaths.statusDir, "s2.mp4");
        TestSupport.write(StoragePaths.hiddenStatusDir, "s3.jpg");
        pdf = TestSupport.write(StoragePaths.documentsDir, "report.pdf");
        TestSupport.write(StoragePaths.documentsDir, "notes.txt");
        // Built last, so every page lists the files above when it first loads.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Swipes page by page, as the user does, up to the given page. */
    private Fragment showPage(int page) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Idling after each one-page step lets the adapter's fragment transactions run before the
        // next step and before the lookup. If the pager is already at or past the page, nothing
        // moves and the existing fragment is looked up.
        while (pager.getCurrentItem() < page) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The tag FragmentPagerAdapter gives the fragments it adds; findFragmentByTag gives null
        // if that page was never made.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page);
    }

    private static GridView grid(Fragment fragment) {
        // Throws NullPointerException until the fragment has a view, so call it only on a page
        // showPage returned.
        return fragment.getView().findViewById(R.id.grid_view);
    }

    private static ActionMode longPress(Fragment fragment, int position) throws Exception {
        // On a grid in multiple-modal choice mode, checking a cell starts the action mode,
        // standing in for a long press.
        grid(fragment).setItemChecked(position, true);
        // getDeclaredField looks only at the fragment's own class, so the field must be declared
        // there, not in a superclass; the result is null if the fragment has stored no mode.
        Field actionMode = fragment.getClass().getDeclaredField("actionMode");
        actionMode.setAccessible(true);
        return (ActionMode) actionMode.get(fragment);
    }

    @Test
    public void aTappedImageOpensTheViewerWhoseDeleteRefreshesTheGrid() {
        Fragment images = showPage(1);
        assertEquals(2, grid(images).getAdapter().getCount());

        shadowOf(grid(images)).performItemClick(0);
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Built without the started intent, so the file the viewer deletes must come from state
        // the grid click left behind; cell 0 is a.jpg, hence image1.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        viewer.findViewById(R.id.btn_delete).performClick();

        assertFalse(image1.exists());
        assertEquals("1 file(s) deleted", ShadowToast.getTextOfLatestToast());
        // The count falls without showing the page again, so the viewer's delete must update the
        // grid the fragment already holds.
        assertEquals(1, grid(images).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMainScreenOpensWithARealImageAndShowsItsThumbnail() throws Exception {
        try (FileOutputStream out = new FileOutputStream(image1)) {
            // A real 16x16 PNG, decoded because of NATIVE graphics mode; the activity is rebuilt
            // at the next step so the images page reads the new content.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = grid(showPage(1));
        ImageView thumbnail = grid.getAdapter().getView(0, null, grid).findViewById(R.id.media_thumbnail);
        // 16 px in and 4 px out: the cell shows a bitmap scaled to a quarter of each side.
        assertEquals(4, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aTappedVideoStatusPlays() {
        Fragment statuses = showPage(2);
        assertEquals(3, grid(statuses).getAdapter().getCount());
        // A cell built fresh with no view to recycle, so its label shows the state set for
        // position 1, the video.
        View videoCell = grid(statuses).getAdapter().getView(1, null, grid(statuses));
        assertEquals(View.VISIBLE, videoCell.findViewById(R.id.media_video_label).getVisibility());

        shadowOf(grid(statuses)).performItemClick(1);
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        ViewPager pages = viewer.findViewById(R.id.viewer_pager);
        // The video page of the viewer is expected to be a TextView; clicking every TextView child
        // is what starts the player.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i) instanceof TextView) {
                pages.getChildAt(i).performClick();
            }
        }
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        // The player takes its file from static fields set before it starts, not from the intent.
        assertEquals(status2, VideoPlayerActivity.videoFiles.get(VideoPlayerActivity.currentIndex));
    }

    @Test
    public void longPressThenDeleteRemovesTheSelectedFilesAfterTheConfirm() throws Exception {
        Fragment images = showPage(1);
        ActionMode mode = longPress(images, 1);
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing delete only opens a confirmation, so the file must still exist until the
        // positive button is clicked.
        assertTrue(image2.exists());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(image2.exists());
        assertTrue(image1.exists());
        assertEquals(1, grid(images).getAdapter().getCount());
    }

    @Test
    public void shareSendsContentUrisAndSelectAllSelectsEveryCell() throws Exception {
        Fragment documents = showPage(3);
        ActionMode mode = longPress(documents, 0);
        mode.getMenu().performIdentifierAction(R.id.select_all, 0);
        // The title shows how many cells are checked, here both documents.
        assertEquals("2", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.share, 0);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent sits inside the chooser's EXTRA_INTENT; only the first URI's scheme and
        // authority are checked.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        assertEquals(AUTHORITY, uris.get(0).getAuthority());
    }

    @Test
    public void aPdfOpensByItsTypeAndAnotherTypeShowsAToast() {
        Fragment documents = showPage(3);
        GridView grid = grid(documents);
        assertEquals(2, grid.getAdapter().getCount());
        // notes.txt sorts before report.pdf
        shadowOf(grid).performItemClick(1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(AUTHORITY, open.getData().getAuthority());

        // getNextStartedActivity consumed the PDF intent, so null below means the click on
        // notes.txt started nothing, and the toast text is checked as the app shows it.
        shadowOf(grid).performItemClick(0);
        assertEquals("You cannot open zip file", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(pdf.exists());
    }

    @Test
    public void aPageShownBeforeItsViewExistsLoadsItsFiles() {
        // counts[0] is never read, since the loop starts at page 1.
        int[] counts = {0, 2, 3, 2};
        for (int page = 1; page < counts.length; page++) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(page, false);
            main = controller.start().resume().visible().get();
            assertEquals(counts[page], grid(showPage(page)).getAdapter().getCount());
        }
    }

    @Test
    public void anEmptyFolderShowsTheNoFilesText() {
        // listFiles works here because setUp created the folder by writing files into it; the
        // deletion comes before the images page is first shown.
        for (File file : StoragePaths.imagesDir.listFiles()) {
            file.delete();
        }
        Fragment images = showPage(1);
        assertEquals(View.VISIBLE, images.getView().findViewById(R.id.tv_nofile_details).getVisibility());
        // The statuses page still has files, so the no-files text is set for each page separately.
        assertEquals(View.GONE, showPage(2).getView().findViewById(R.id.tv_nofile_details).getVisibility());
    }
}
