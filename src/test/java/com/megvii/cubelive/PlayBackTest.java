/*
 * Tests remote playback of recordings kept on a camera registered with StandInDeviceHost. Each
 * test adds a camera with recorded spans, and signInWith binds it to an account on the
 * CloudServer, logs in and opens its channels. The tests then reach the playback page, index 3,
 * either through the side menu and the channel and day pickers, or from live view on page 2. The
 * assertions compare the JSON commands the camera received, such as playbackStart and recordByDay,
 * with the times, labels and files the app shows. tearDown clears the registered devices.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnovia.calendar.CalendarView;
import com.ixnovia.calendar.DateWidgetDayCell;
import com.megvii.cubelive.activity.AddSingleChannelByPlayBackActivity;
import com.megvii.cubelive.activity.ChoosePlayBackActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.view.RuleView;
import com.megvii.cubelive.view.WheelView;
import com.p2p.pppp_api.StandInCamera;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.global.FList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.cloud.CloudServer;

/** Recordings kept on the device, found by channel and day and played back on the time rule. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackTest {
    static final String DID = "ZWYZ-000123-ABCDE";
    static final String ACCOUNT = "13800138000";
    /**
     * Today's date in the same yyyyMMdd form that record spans and playbackStart times use; it is
     * computed once, when the class loads.
     */
    static final String TODAY = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    /** Signs in with one bound camera and waits until the device list shows it online. */
    static MainActivity signInWith(StandInCamera camera) {
        // Grants permissions, starts the server, and binds the camera's DID with its credentials
        // under the name "Gate", which the channel list later shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        TestSupport.startCloud();
        CloudServer.addUser(ACCOUNT, "abc12345");
        CloudServer.bindDevice(ACCOUNT, camera.getDid(), "admin", "pwd1", "Gate");
        Intent next = TestSupport.loginAs(ACCOUNT, "abc12345");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Waits until the first listed device reports status 1 and at least one channel.
        TestSupport.waitFor("the camera online", () -> FList.getInstance().size() > 0
                && FList.getInstance().get(0).getStatus() == 1 && FList.getInstance().get(0).getChannelSize() > 0);
        // a tap on the device row opens its channels (after the mobile-data question)
        ListView devices = main.findViewById(R.id.lv_dev_manager);
        LocalMediaTest.pause();
        devices.performItemClick(devices.getChildAt(1), 1, 1);
        // Accepts the dialog that the device-row tap opens before the channels are shown.
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), main.getString(R.string.common_ok));
        return main;
    }

    static View page(MainActivity main, int index) {
        return main.findFragmentByIndex(index).getView();
    }

    /**
     * Waits in three stages: until a playbackStart command has reached the camera, then up to 1500
     * ms for sent data to be delivered, then 500 ms of looper time for the app to handle it.
     */
    static void waitForPlayback(StandInCamera camera) {
        TestSupport.waitFor("playback frames", () -> {
            for (JSONObject c : camera.commands()) {
                if ("playbackStart".equals(c.optString("cmd"))) return true;
            }
            return false;
        });
        try {
            StandInDeviceHost.get().awaitDelivered(1500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Scans from the newest command back, so a repeated command returns its latest instance. Fails
     * if the command was never sent.
     */
    static JSONObject last(StandInCamera camera, String cmd) {
        List<JSONObject> all = camera.commands();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (cmd.equals(all.get(i).optString("cmd"))) return all.get(i);
        }
        throw new AssertionError("no " + cmd);
    }

    /**
     * A depth-first search that returns the first Monitor in view order, or null.
     */
    static Monitor firstMonitor(View v) {
        if (v instanceof Monitor) return (Monitor) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Monitor found = firstMonitor(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first search for the day cell with this day number in the current month.
     * Calendar.MONTH is zero-based, as iDateMonth is compared to it, and cells of a neighbouring
     * month that show the same number are skipped.
     */
    static DateWidgetDayCell dayCell(View v, int day) {
        if (v instanceof DateWidgetDayCell) {
            DateWidgetDayCell cell = (DateWidgetDayCell) v;
            return cell.iDateDay == day && cell.iDateMonth == Calendar.getInstance().get(Calendar.MONTH) ? cell : null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DateWidgetDayCell found = dayCell(((ViewGroup) v).getChildAt(i), day);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void pickAChannelAndADayAndPlayItsRecording() throws Exception {
        StandInCamera camera = StandInDeviceHost.get().add(DID, "admin", "pwd1");
        // One recorded hour today, from 08:00 to 09:00.
        camera.addRecord(TODAY + " 08:00:00", TODAY + " 09:00:00", "all");
        MainActivity main = signInWith(camera);

        ListView menu = main.findViewById(R.id.listview_left_menu);
        LocalMediaTest.pause();
        // Menu row 3 opens page index 3, the playback page.
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        LocalMediaTest.idle();
        View playback = page(main, 3);
        // With no channel chosen, the time label refuses to open and asks for a channel.
        LocalMediaTest.click(playback.findViewById(R.id.tv_play_back_time));
        assertEquals(main.getString(R.string.ple_select_channel), ShadowToast.getTextOfLatestToast());

        LocalMediaTest.click(playback.findViewById(R.id.iv_add_monitor));
        // The channel list is started for a result, so its intent is taken from the for-result
        // record.
        Activity channels = Robolectric.buildActivity(AddSingleChannelByPlayBackActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ExpandableListView tree = channels.findViewById(R.id.ex_listview_channels);
        assertEquals("Gate", ((TextView) tree.getAdapter().getView(0, null, tree).findViewById(R.id.tv_title)).getText().toString());
        tree.expandGroup(0);
        LocalMediaTest.pause();
        // After group 0 is expanded, flat position 0 is the group header and position 1 is its
        // first channel.
        tree.performItemClick(null, 1, tree.getItemIdAtPosition(1));

        ChoosePlayBackActivity chooser = Robolectric.buildActivity(ChoosePlayBackActivity.class,
                shadowOf(channels).getNextStartedActivity()).setup().get();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // nDayBits holds the days of the month that have recordings; exactly one is expected,
        // today.
        TestSupport.waitFor("the month's record days", () -> chooser.calendarView.mRecordTimeInfo.nDayBits.contains(today));
        assertEquals(1, chooser.calendarView.mRecordTimeInfo.nDayBits.size());
        // Picks a day without recordings: day 1, or day 2 when today is the 1st. Next then reports
        // that there is no record.
        LocalMediaTest.click(dayCell(chooser.calendarView, today == 1 ? 2 : 1));
        LocalMediaTest.click(chooser.findViewById(R.id.bt_next_play));
        assertEquals(main.getString(R.string.device_playback_no_record_tip), ShadowToast.getTextOfLatestToast());

        LocalMediaTest.click(dayCell(chooser.calendarView, today));
        ((WheelView) chooser.findViewById(R.id.hour)).setCurrentItem(8);
        ((WheelView) chooser.findViewById(R.id.minute)).setCurrentItem(30);
        // The wheel items here match their values, so hour 8 and minute 30 read "08:30".
        assertEquals("08:30", ((TextView) chooser.findViewById(R.id.time_select_date)).getText().toString());
        LocalMediaTest.click(chooser.findViewById(R.id.bt_next_play));
        assertTrue(chooser.isFinishing());

        waitForPlayback(camera);
        JSONObject start = last(camera, "playbackStart");
        // Playback starts at the picked 08:30 and ends where the record ends, 09:00.
        assertEquals(TODAY + " 08:30:00", start.getString("start"));
        assertEquals(TODAY + " 09:00:00", start.getString("end"));
        assertEquals("Gate -> Channel 1", ((TextView) playback.findViewById(R.id.tv_channel_name)).getText().toString());
        Monitor monitor = playback.findViewById(R.id.single_monitor);
        // Waits until the monitor has decoded a frame 320 pixels wide.
        TestSupport.waitFor("playback frames", () -> monitor.m_width == 320);
        String shown = ((TextView) playback.findViewById(R.id.tv_play_back_time)).getText().toString();
        // Only the date and minute are fixed, because playback may already have moved the seconds.
        assertTrue(shown, shown.startsWith(new SimpleDateFormat("yyyy-MM-dd 08:30", Locale.ENGLISH).format(new Date())));
        long middle = ((RuleView) playback.findViewById(R.id.remote_ruleview)).getMiddleTimeByLong();
        // The time rule's middle point, formatted the same way, equals the label, so the two stay
        // in step.
        assertEquals(shown, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(middle)));

        // the time label opens the day and time picker of the playback page itself
        LocalMediaTest.click(playback.findViewById(R.id.tv_play_back_time));
        // The time label shows its picker in a PopupWindow, which is fetched from the
        // application's shadow.
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        CalendarView calendar = picker.getContentView().findViewById(R.id.calendarview);
        TestSupport.waitFor("the month's record days", () -> calendar.mRecordTimeInfo.nDayBits.contains(today));
        LocalMediaTest.click(dayCell(calendar, today));
        String picked = ((TextView) picker.getContentView().findViewById(R.id.time_select_date)).getText().toString();
        LocalMediaTest.click(picker.getContentView().findViewById(R.id.bt_next_play));
        assertTrue(!picker.isShowing());
        // Counts every playbackStart sent; the second one comes from the popup picker.
        TestSupport.waitFor("the second start", () -> camera.commands().stream()
                .filter(c -> "playbackStart".equals(c.optString("cmd"))).count() == 2);
        // The new start is today's date followed by the time text the picker showed before Next
        // was tapped.
        assertEquals(TODAY + " " + picked, last(camera, "playbackStart").getString("start"));
    }

    @Test
    public void fromLiveViewToPlaybackSnapshotRecordAndBack() throws Exception {
        // Registers a content provider under the "media" authority that MediaStore uses, so the
        // app's media inserts for snapshots and clips reach it.
        Robolectric.setupContentProvider(LiveViewTest.MediaStoreStandIn.class, "media");
        // Storage must report as mounted for the app to write snapshots and clips.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Empties the media folders, so that the later checks for exactly one snapshot and one
        // clip count only this test's files.
        new LocalMediaTest().emptyMediaFolders();
        StandInCamera camera = StandInDeviceHost.get().add(DID, "admin", "pwd1").setInfo(1, "NVR", "NVR", "V2.0.0.20210101");
        // Answers the channel status query with channel 1 online.
        camera.putConfig("/ISAPI/ContentMgmt/InputProxy/channels/status", "<InputProxyChannelStatusList>"
                + "<InputProxyChannelStatus><id>1</id><online>true</online></InputProxyChannelStatus></InputProxyChannelStatusList>");
        // playback starts ten minutes back: the day before, shortly after midnight
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 600_000));
        // Records the whole day of the playback start, so any start time that day finds a
        // recording.
        camera.addRecord(day + " 00:00:00", day + " 23:59:59", "all");
        MainActivity main = signInWith(camera);
        // Live frames have arrived once the first Monitor on page 2 has a width.
        TestSupport.waitFor("live frames", () -> {
            Monitor m = firstMonitor(page(main, 2));
            return m != null && m.m_width > 0;
        });

        LocalMediaTest.click(page(main, 2).findViewById(R.id.rl_playback));
        assertEquals(3, main.currentPage);
        waitForPlayback(camera);
        JSONObject start = last(camera, "playbackStart");
        // Parses the start time in the camera's format, to measure how far back playback began.
        long startMillis = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ENGLISH).parse(start.getString("start")).getTime();
        // The minutes are rounded, with a tolerance of 1. For example, a start 600,000 ms before
        // the request plus 30 s of test time gives 10.5 minutes, which rounds to 11 and still
        // passes.
        assertEquals(10, Math.round((System.currentTimeMillis() - startMillis) / 60000.0), 1); // ten minutes back
        // The end is the end of the recorded day.
        assertEquals(day + " 23:59:59", start.getString("end"));

        View playback = page(main, 3);
        LocalMediaTest.click(playback.findViewById(R.id.rl_remote_playback_controlbar_capture));
        assertEquals(main.getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());
        // The snapshot button writes exactly one file into the emptied snapshot folder.
        assertEquals(1, new File(MediaManager.screenshotDir).list().length);
        LocalMediaTest.click(playback.findViewById(R.id.rl_remote_playback_controlbar_record));
        // Four rounds of waiting up to 400 ms for delivery and idling the looper give the
        // recording frames before it is stopped.
        for (int i = 0; i < 4; i++) { StandInDeviceHost.get().awaitDelivered(400); LocalMediaTest.idle(); }
        LocalMediaTest.click(playback.findViewById(R.id.rl_remote_playback_controlbar_record));
        // list() returns null until the folder exists, so it is checked before its length is read.
        TestSupport.waitFor("the clip", () -> new File(MediaManager.videoDir).list() != null && new File(MediaManager.videoDir).list().length == 1);

        // the day before has no recordings
        LocalMediaTest.click(playback.findViewById(R.id.iv_prev));
        // The day's list label becomes visible once the camera has answered the recordByDay query.
        TestSupport.waitFor("the day's list", () -> playback.findViewById(R.id.tv_data_content).getVisibility() == View.VISIBLE);
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(System.currentTimeMillis() - 600_000);
        // Yesterday is counted from ten minutes ago, the day that playback started on; for
        // example, ten minutes ago on the 2nd gives the 1st.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The day is parsed as an integer to drop a leading zero, so "05" compares as "5".
        assertEquals(String.valueOf(yesterday.get(Calendar.DAY_OF_MONTH)), Integer.valueOf(last(camera, "recordByDay").getString("day")).toString());
        assertEquals(main.getString(R.string.device_playback_no_record_data),
                ((TextView) playback.findViewById(R.id.tv_data_content)).getText().toString());

        // The live button switches from playback back to page 2.
        LocalMediaTest.click(playback.findViewById(R.id.ll_remote_playback_controlbar_live));
        assertEquals(2, main.currentPage);
    }
}
