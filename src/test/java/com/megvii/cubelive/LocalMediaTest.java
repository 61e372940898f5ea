/*
 * Tests the Files page of MainActivity under Robolectric. Each test writes small JPEG-encoded
 * files with fixed names and modification times into the MediaManager folders. It then opens the
 * page through the side menu and checks what the grid, the image viewer, the select-and-delete bar
 * and a video tap do to the files and views. Two timing rules run through the helpers: idle()
 * advances the main looper in shadow time, and pause() sleeps in real time so the app's tap
 * throttle accepts the next tap. The @Before method must run before any file is written, because
 * it empties the folders.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.megvii.cubelive.activity.ImagePagerActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.ProtocolPlayActivity;
import com.megvii.cubelive.fragment.FileManagerFragment;
import com.megvii.cubelive.util.MediaManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;

/** Saved snapshots and recordings on the Files page. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {

    /**
     * Runs posted work and any delayed messages that fall due within the next 600 ms of shadow
     * time, such as list refreshes queued by a tap.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * MediaManager keeps the storage root it first saw for the whole run; the phone's root stays
     * the same, so the test's storage root is pointed there, and the folders start empty.
     */
    @Before
    public void emptyMediaFolders() {
        String videos = MediaManager.videoDir;
        // The storage root is the part of videoDir before "/cubelive/"; for example, a videoDir of
        // "/sdcard/cubelive/videos" gives "/sdcard".
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(videos.substring(0, videos.indexOf("/cubelive/"))));
        for (String dir : new String[]{MediaManager.screenshotDir, videos, MediaManager.snapshotDir}) {
            // listFiles returns null for a folder that does not exist yet, so the loop checks for
            // null before it reads the length.
            File[] files = new File(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /** The app drops taps less than 500 ms (wall clock) after the previous one. */
    static void pause() {
        try {
            // 520 ms is just over the 500 ms throttle window, which leaves a 20 ms margin.
            Thread.sleep(520);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure, so that callers need not declare
            // InterruptedException.
            throw new AssertionError(e);
        }
    }

    static void click(View v) {
        pause();
        // performClick returns true only when a click listener ran, so this also fails if the view
        // has lost its listener.
        assertTrue(v.performClick());
        idle();
    }

    /**
     * Writes a real 8x6 JPEG named name into dir. The page builds its date groups from these
     * names, and grid() expects the date "2021-01-05" that every name here begins with.
     */
    static File jpeg(String dir, String name, long modified) throws IOException {
        File file = new File(dir, name);
        // Creates the media folder if the @Before method found none.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The modification time is set only after the try block has closed the stream, so that
        // writing cannot overwrite it.
        file.setLastModified(modified);
        return file;
    }

    /** Opens page 4 from the side menu, as its "Files" row does. */
    static MainActivity openFiles() {
        // Permissions are granted before the activity is built, so its checks pass during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView menu = main.findViewById(R.id.listview_left_menu);
        pause();
        // Builds a fresh row view for menu position 4 to hand over as the clicked view; the
        // position and the id are both 4.
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
        idle();
        return main;
    }

    /**
     * Searches the activity's attached fragments and fails when the Files page is not among them.
     */
    static View filesPage(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileManagerFragment) return f.getView();
        }
        throw new AssertionError("no Files page");
    }

    static GridView grid(MainActivity main, int group) {
        ListView list = main.findViewById(R.id.datalist);
        // A freshly built row reflects the adapter's current data, so calling grid() again after a
        // deletion sees the new count.
        View row = list.getAdapter().getView(group, null, list);
        assertEquals("2021-01-05", ((TextView) row.findViewById(R.id.date)).getText().toString());
        return row.findViewById(R.id.gridview_photos);
    }

    @Test
    public void browseOpenAndDeleteSnapshots() throws IOException {
        // older is stamped 1,000,000 ms and newer 2,000,000 ms. Tapping grid position 1 then shows
        // "2/2" and deleting there removes older, so the grid lists the newest first.
        File older = jpeg(MediaManager.screenshotDir, "20210105_101500_Cam_1.jpg", 1_000_000L);
        File newer = jpeg(MediaManager.screenshotDir, "20210105_113000_Cam_1.jpg", 2_000_000L);
        MainActivity main = openFiles();

        GridView grid = grid(main, 0);
        assertEquals(2, grid.getAdapter().getCount());
        pause();
        grid.performItemClick(null, 1, 1);
        // Robolectric only records the start; the viewer is built by hand from this intent below.
        Intent pager = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());

        ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get();
        idle();
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.indicator)).getText().toString());
        click(viewer.findViewById(R.id.ll_del_photo));
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), viewer.getString(R.string.common_ok));
        assertFalse(older.exists());
        assertTrue(newer.exists());
        // Deleting an image the viewer keeps open leaves one page, so the indicator reads 1 of 1.
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.indicator)).getText().toString());
        // Lets the main activity's list refresh run before its row is rebuilt.
        idle();
        assertEquals(1, grid(main, 0).getAdapter().getCount());

        click(viewer.findViewById(R.id.ll_del_photo)); // the last one closes the viewer
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), viewer.getString(R.string.common_ok));
        assertFalse(newer.exists());
        assertTrue(viewer.isFinishing());
        // Once the last file is gone, the Files page shows its empty view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_empty).getVisibility());
    }

    @Test
    public void selectingNothingThenDeletingTheLastFiles() throws IOException {
        File snapshot = jpeg(MediaManager.screenshotDir, "20210105_101500_Cam_1.jpg", 1_000_000L);
        // jpeg() only puts a file in place; here the file gets an .mp4 name in the video folder.
        File video = jpeg(MediaManager.videoDir, "20210105_120000_Cam_1_1.mp4", 2_000_000L);
        MainActivity main = openFiles();
        // This TextView is the selection toggle, and its label changes with the selection state.
        TextView select = filesPage(main).findViewById(R.id.iv_right_back);

        // The first tap enters selection mode. Deleting with nothing selected only shows a tip
        // toast.
        click(select);
        assertEquals(main.getString(R.string.my_file_management_all_select), select.getText().toString());
        click(main.findViewById(R.id.ll_del_photo));
        assertEquals(main.getString(R.string.my_file_management_select_tip), ShadowToast.getTextOfLatestToast());

        click(select); // select all
        click(main.findViewById(R.id.ll_del_photo));
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), main.getString(R.string.common_ok));
        assertFalse(snapshot.exists());
        assertFalse(video.exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_empty).getVisibility());
        // With both folders empty, the date list is hidden rather than shown with no rows.
        assertEquals(View.GONE, main.findViewById(R.id.datalist).getVisibility());
        assertEquals(main.getString(R.string.my_file_management_select), select.getText().toString());
    }

    @Test
    public void aRecordingOpensInAPlayerThroughTheFileProvider() throws IOException {
        File video = jpeg(MediaManager.videoDir, "20210105_120000_Cam_1_1.mp4", 2_000_000L);
        MainActivity main = openFiles();
        GridView grid = grid(main, 0);
        pause();
        // Position 0 is the only item, since only the one recording exists.
        grid.performItemClick(null, 0, 0);

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        // The file is shared through the FileProvider authority, and the read grant lets the
        // outside player open it.
        assertEquals("com.megvii.cubelive.fileProvider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the content URI returns the file's name and byte size, which ties the URI to
        // this exact file; try-with-resources closes the cursor.
        try (Cursor c = main.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(video.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(video.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // a recording removed since the list was read goes to the app's own player instead
        assertTrue(video.delete());
        pause();
        // The same grid item is tapped again without a refresh, so the app checks whether the file
        // exists at tap time.
        grid.performItemClick(null, 0, 0);
        Intent own = shadowOf(main).getNextStartedActivity();
        assertEquals(ProtocolPlayActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(video.getPath(), own.getStringExtra("VIDEO_URL"));

        // exporting a recording that is gone: the copy fails, and the player says so (the player
        // reads the date and device from the path, which has no other underscore on a phone)
        String gone = "/sdcard/cubelive/videos/ZWYZ-000123-ABCDE_2021_01_05_12_00_deviceNameCam.mp4";
        // new Intent(own) copies the original extras, and both URLs are then overridden with the
        // missing path.
        ProtocolPlayActivity player = Robolectric.buildActivity(ProtocolPlayActivity.class,
                new Intent(own).putExtra("VIDEO_URL", gone).putExtra("IMAGE_URL", gone)).setup().get();
        // Clears earlier toasts, so that the wait below ends only on the export's own toast.
        ShadowToast.reset();
        TestSupport.tap(player.findViewById(R.id.ll_export_photo));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The copy reports back later, so the test polls until a toast appears.
        TestSupport.waitFor("the export's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(player.getString(R.string.export_files_fail), ShadowToast.getTextOfLatestToast());
    }
}
