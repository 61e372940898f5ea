/*
 * Exercises the collection page of the main screen end to end: a logged-in account with one
 * recorder, channels starred in CollectDevCache, and the page's rows, live page, recording, layout
 * switching and lifecycle. The cache is filled directly before the page opens, and tapping away
 * and back reloads the rows. main.currentPage shows which page is up: 9 the collection list, 10
 * its live page, 1 the device list, and 2 the side menu's live view. Recording needs the media
 * provider and mounted storage prepared first. An accelerometer is added so the live page has a
 * sensor to register with, and the last step checks that it is released on destroy.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.CollectDevCache;
import com.megvii.cubelive.util.MediaManager;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.core.device.custom.Monitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

/** The collection page. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
    static final String DID = "ZWYZ-000123-ABCDE";

    @Before
    public void setUp() {
        // Each test gets a running cloud before it logs in.
        TestSupport.startCloud();
    }

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    @Test
    public void collectedChannelsShowAndPlayFromTheCollectionPage() throws Exception {
        // The media provider is registered under the media authority and storage is mounted before
        // the main screen starts; recordings later land in MediaManager.videoDir.
        Robolectric.setupContentProvider(LiveViewTest.MediaStoreStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInDeviceHost.get().add(DID, "admin", "123456").setInfo(2, "NVR", "NVR", "V2.0.0.20210101");
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // Gives the live page a sensor to listen to; the end of the test checks that its listener
        // is removed.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        CloudServer.addUser("13800138001", "abc12345");
        CloudServer.bindDevice("13800138001", DID, "admin", "123456", "Gate");
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, TestSupport.loginAs("13800138001", "abc12345")).setup();
        MainActivity main = controller.get();
        TestSupport.waitFor("device online", () -> FList.getInstance().size() == 1 && FList.getInstance().get(0).isOnline());
        // what the live view's star keeps: this channel, and one of a device no longer in the list
        CollectDevCache.clearCollectDevices();
        CollectDevCache.addCollectDevice(DID, 0);
        CollectDevCache.addCollectDevice("ZWYZ-000999-ABCDE", 0);

        TestSupport.tap(main.findViewById(R.id.tv_top_title_collect));
        // Tapping the title switches main to page 9.
        assertEquals(9, main.currentPage);
        RecyclerView list = main.findViewById(R.id.rv_collect_list);
        // Only the channel of the listed device becomes a row: the count reads 1 and the row shows
        // the binding name Gate.
        TestSupport.waitFor("collected rows", () -> list.getChildCount() == 1);
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_collect_dev_count)).getText().toString());
        assertEquals("Gate", ((TextView) list.getChildAt(0).findViewById(R.id.tv_collect_nvr_name)).getText().toString());

        // Showing the page also drops the cache entry of the device that is no longer in the list.
        assertTrue(CollectDevCache.hasCollectDevice(DID, 0) && !CollectDevCache.hasCollectDevice("ZWYZ-000999-ABCDE", 0));

        TestSupport.tap(main.findViewById(R.id.img_snapshot)); // an online camera opens the favourite live page
        assertEquals(10, main.currentPage);
        // Frames count as arriving once the first monitor of page 10 has a width above zero.
        TestSupport.waitFor("live frames", () -> { Monitor m = PlayBackTest.firstMonitor(PlayBackTest.page(main, 10)); return m != null && m.m_width > 0; });
        View live = PlayBackTest.page(main, 10);
        List<Monitor> tiles = LiveViewTest.monitors(live, new ArrayList<>());
        // The second tile's parent is visible only while the grid shows several panes.
        View second = (View) tiles.get(1).getParent();
        assertTrue("the page opens with four panes", second.isShown());
        long now = SystemClock.uptimeMillis();
        // Two taps 120 ms apart make a double tap, and each pair toggles between one pane and the
        // grid.
        LiveViewTest.tapAt(tiles.get(0), now);
        LiveViewTest.tapAt(tiles.get(0), now + 120);
        LiveViewTest.settle();
        assertFalse("a double tap shows one channel alone", second.isShown());
        now = SystemClock.uptimeMillis();
        LiveViewTest.tapAt(tiles.get(0), now);
        LiveViewTest.tapAt(tiles.get(0), now + 120);
        LiveViewTest.settle();
        assertTrue("a second double tap brings the grid back", second.isShown());

        TestSupport.tap(live.findViewById(R.id.rl_record)); // record a few seconds of the collected channel
        // Ten idle(500) calls and a 3100 ms sleep pass between start and stop; four more idles
        // after stopping come before the toast and the single .mp4 are checked.
        for (int i = 0; i < 10; i++) LiveViewTest.idle(500);
        Thread.sleep(3100);
        TestSupport.tap(live.findViewById(R.id.rl_record));
        for (int i = 0; i < 4; i++) LiveViewTest.idle(500);
        assertEquals(main.getString(R.string.device_liveview_rec_done), ShadowToast.getTextOfLatestToast());
        String[] clips = new File(MediaManager.videoDir).list();
        assertTrue("no video saved", clips != null && clips.length == 1 && clips[0].endsWith(".mp4"));
        TestSupport.tap(live.findViewById(R.id.rl_channelType)); // four panes -> nine
        assertEquals(9, LiveViewTest.monitors(live, new ArrayList<>()).size());
        TestSupport.tap(main.findViewById(R.id.tv_top_title_collect));
        assertEquals(9, main.currentPage);

        CollectDevCache.addCollectDevice(DID, 1); // the recorder's second channel, opened from its row, is shown alone
        TestSupport.tap(main.findViewById(R.id.tv_collect_title_devlist));
        // Leaving for the device list and coming back reloads the rows, which now number two.
        TestSupport.tap(main.findViewById(R.id.tv_top_title_collect));
        TestSupport.waitFor("two rows", () -> list.getChildCount() == 2);
        Thread.sleep(510);
        AlarmVoiceTest.click(list.getChildAt(1), "Gate");
        assertEquals(10, main.currentPage);
        LiveViewTest.settle();
        String title = ((TextView) live.findViewById(R.id.tv_top)).getText().toString();
        // Channel index 1 shows as number 2 before the device name in the live title.
        assertTrue(title, title.endsWith("2 Gate"));
        TestSupport.tap(main.findViewById(R.id.tv_top_title_collect));
        assertEquals(9, main.currentPage);

        android.widget.ListView menu = main.findViewById(R.id.listview_left_menu); // the side menu's live view records what the favourite page played
        // Side menu rows 1 and 2 are clicked more than a second apart, settling after each, and
        // the test then uses page 2.
        for (int row : new int[]{1, 2}) {
            Thread.sleep(1010);
            menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
            LiveViewTest.settle();
        }
        View channels = PlayBackTest.page(main, 2);
        TestSupport.tap(channels.findViewById(R.id.rl_record));
        for (int i = 0; i < 10; i++) LiveViewTest.idle(500);
        Thread.sleep(3100);
        TestSupport.tap(channels.findViewById(R.id.rl_record));
        for (int i = 0; i < 4; i++) LiveViewTest.idle(500);
        // The side menu's live view saves a second file beside the first.
        assertEquals("no second video saved", 2, new File(MediaManager.videoDir).list().length);
        TestSupport.tap(main.findViewById(R.id.tv_top_title_collect));
        assertEquals(9, main.currentPage);

        StandInDeviceHost.get().camera(DID).setOnline(false); // tapping an offline camera only says so
        TestSupport.waitFor("device offline", () -> !FList.getInstance().get(0).isOnline());
        TestSupport.tap(main.findViewById(R.id.img_snapshot));
        assertEquals(main.getString(R.string.device_playback_device_offline), ShadowToast.getTextOfLatestToast());
        // The tap on an offline camera leaves page 9 showing.
        assertEquals(9, main.currentPage);
        TestSupport.tap(main.findViewById(R.id.tv_collect_title_devlist));
        assertEquals(1, main.currentPage);

        StandInDeviceHost.get().camera(DID).setOnline(true); // left while the favourite page shows: its orientation sensor is let go
        TestSupport.waitFor("device online", () -> FList.getInstance().get(0).isOnline());
        TestSupport.tap(main.findViewById(R.id.tv_top_title_collect));
        TestSupport.tap(main.findViewById(R.id.img_snapshot));
        assertEquals(10, main.currentPage);
        // While page 10 shows, at least one sensor listener is registered; destroying main must
        // remove them all.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue("the orientation sensor is still listened to", shadowOf(sensors).getListeners().isEmpty());
    }
}
