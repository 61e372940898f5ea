/*
 * Robolectric tests of alarm messages from push to screen. startWithPush binds a camera on
 * CloudServer and StandInDeviceHost, logs in, and starts the push services the app asked for.
 * DPS_API.deliverToToken then sends alarms built by alarm() to the subscription token read from
 * the preferences. Each test waits until PushInfoDb holds the alarms, then opens the message list
 * and drives its filters, detail page, picture download and live view. Before each test, reset
 * clears the PushManager singleton. After it, cleanUp destroys the collected services, joins their
 * threads and empties the download queue, so no receive loop or download carries into the next
 * test.
 */
package com.megvii.cubelive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.megvii.cubelive.activity.ImagePagerActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.push.db.PushInfoDb;
import com.megvii.cubelive.util.download.DownloadTaskManager;
import com.megvii.cubelive.util.push.CustomService;
import com.p2p.pppp_api.StandInDeviceHost;
import com.torbemex.ppcs_api.DPS_API;
import com.torbemex.ppcs_api.ZWDPSService;
import com.velleno.pushcore.PushManager;
import com.welteren.gcd10000.global.FList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmMessageTest {
    /**
     * The camera bound to the account by default; alarms for "ZWYZ-000999-ZZZZZ" belong to a
     * device that is not in the account.
     */
    static final String DID = "ZWYZ-000123-ABCDE";
    /**
     * Filled by startWithPush and emptied by cleanUp; it is static because both helpers are
     * static.
     */
    static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        cleanUp();
    }

    /** A new process: no push manager set up yet. */
    static void reset() throws Exception {
        // Sets PushManager's private static instance to null by reflection, so the next use builds
        // a new manager as a fresh process would, instead of reusing the one an earlier test set
        // up.
        java.lang.reflect.Field f = PushManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
    }

    static void cleanUp() throws Exception {
        // The receive thread is read before destroy so it can still be joined afterwards, for at
        // most 5 seconds.
        java.lang.reflect.Field recv = ZWDPSService.class.getDeclaredField("readThread");
        recv.setAccessible(true);
        for (ServiceController<? extends Service> s : services) {
            Thread t = s.get() instanceof ZWDPSService ? (Thread) recv.get(s.get()) : null;
            s.destroy();
            if (t != null) t.join(5000); // its receive loop ends before the next test starts push again
        }
        services.clear();
        DownloadTaskManager.getInstance().getTaskQueue().clear(); // no picture downloads left for the next test
        if (DownloadTaskManager.getInstance().getThread() != null) {
            // The download thread is told to stop and is joined for at most 5 seconds, after its
            // queue has been emptied so it picks up no further task.
            DownloadTaskManager.getInstance().getThread().setRunning(false);
            DownloadTaskManager.getInstance().getThread().join(5000);
        }
        TestSupport.clearStandIns();
    }

    /** An alarm as the push server sends it: time {@code ago} ms before now, event 1 of {@code type}. */
    static String alarm(String did, int type, long ago) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The alarm time is now minus ago, formatted in UTC as yyyyMMdd'T'HHmmss; with ago 60_000
        // it is one minute before now, and the same text goes into both content and payload.
        String t = f.format(new Date(System.currentTimeMillis() - ago));
        // With type 12 the title is "1,12,0"; the payload names the device by DID and repeats the
        // time as TM.
        return new JSONObject().put("title", "1," + type + ",0").put("content", "[" + t + "+0000][Gate][Door]")
                .put("custom_content", new JSONObject().put("payload",
                        "MT=0#DID=" + did + ",TM=" + t + ",param=1,2,3,4,5,3,87.5,1,2,1,129,1,")).toString();
    }

    /** Logs in with a bound online camera and starts the push services the app asked for. */
    static MainActivity startWithPush(String account) {
        return startWithPush(account, DID);
    }

    static MainActivity startWithPush(String account, String did) {
        // The device is registered with the same user and password that bindDevice gives the
        // account, so the app can connect to it.
        StandInDeviceHost.get().add(did, "admin", "pwd1");
        TestSupport.startCloud();
        CloudServer.addUser(account, "abc12345");
        CloudServer.bindDevice(account, did, "admin", "pwd1", "Gate");
        Intent main = TestSupport.loginAs(account, "abc12345");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Waits until the device list holds a device with at least one channel, which the test
        // takes as the camera being online.
        TestSupport.waitFor("device online", () -> FList.getInstance().size() > 0 && FList.getInstance().get(0).getChannelSize() > 0);
        Application app = RuntimeEnvironment.getApplication();
        // CustomService is created directly, but ZWDPSService is created only for the start
        // intents with its START_SERVICE action, and startCommand hands it that intent.
        services.add(Robolectric.buildService(CustomService.class).create());
        Intent started;
        // Drains every service start recorded by the application and keeps only the matching ones.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if ("com.torbemex.ppcs_api.ZWDPSService.START_SERVICE".equals(started.getAction())) {
                services.add(Robolectric.buildService(ZWDPSService.class, started).create().startCommand(0, 1));
            }
        }
        return activity;
    }

    static String token() {
        // Returns "" if no subscription token has been saved yet.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("sub_token", "");
    }

    static void openMessages(MainActivity main) {
        ((View) StartTest.findByText(main.findViewById(R.id.main_btm_layout), main.getString(R.string.intellect)).getParent()).performClick();
        // Runs the work the click posted to the main looper before the next click.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl_monitoring_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rows(MainActivity main) {
        return ((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.rv_msg_list)).getAdapter().getItemCount();
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the date picker of the text {@code id} and taps its finish button. */
    static void pickDate(MainActivity main, int id) {
        click(main, id);
        View picker = main.findViewById(android.R.id.content);
        View[] finish = new View[1];
        // Searches the touchables of the whole window and takes the last visible view with the id
        // tv_finish.
        for (View v : picker.getRootView().getTouchables()) if (v.getId() == R.id.tv_finish && v.isShown()) finish[0] = v;
        finish[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pushed alarms reach the database and the list; the type and date filters narrow it. */
    @Test
    public void pushedAlarmsFillTheListAndTheFiltersNarrowIt() throws Exception {
        MainActivity main = startWithPush("13800138000");
        // Three alarms: type 12 one minute ago, type 21 three days ago, and type 21 from an
        // unknown device two minutes ago, so the list starts with 3 rows.
        DPS_API.deliverToToken(token(), alarm(DID, 12, 60_000));
        DPS_API.deliverToToken(token(), alarm(DID, 21, 3 * 24 * 3600_000L));
        DPS_API.deliverToToken(token(), alarm("ZWYZ-000999-ZZZZZ", 21, 120_000));
        TestSupport.waitFor("stored", () -> PushInfoDb.queryAllPushInfos().size() == 3);
        openMessages(main);
        TestSupport.waitFor("list", () -> rows(main) == 3);

        // the device filter: the camera's first channel
        click(main, R.id.rl_filter_source);
        tapRow(main, R.id.rv_msg_filter_dev, "Gate");
        tapRow(main, R.id.rv_select_nvr, main.getString(R.string.Cam) + "1");
        click(main, R.id.fl_filter_dev_ok);
        // Filtering on the camera's first channel drops the unknown device's alarm, leaving 2
        // rows.
        TestSupport.waitFor("device filter", () -> rows(main) == 2);

        click(main, R.id.rl_filter_type);
        StartTest.findByText(main.findViewById(R.id.rv_msg_filter_type), main.getString(R.string.intellect_alarm_msg_type_man_in_warn)).performClick();
        click(main, R.id.fl_filter_type_ok);
        // After the device filter the type filter leaves 1 row, and its text shows that the
        // three-day-old type 21 alarm is the "man in warn" one.
        TestSupport.waitFor("type filter", () -> rows(main) == 1);
        assertNotNull(StartTest.findByText(main.findViewById(R.id.rv_msg_list), main.getString(R.string.intellect_alarm_msg_type_man_in_warn)));
        click(main, R.id.rl_filter_type);
        click(main, R.id.fl_filter_type_reset);
        click(main, R.id.fl_filter_type_ok);
        // Resetting the type filter brings back both rows of the camera.
        TestSupport.waitFor("no type filter", () -> rows(main) == 2);

        // the date filter: an end date alone is refused, then today..today keeps today's alarm
        click(main, R.id.rl_filter_day);
        pickDate(main, R.id.tv_filter_end_time);
        click(main, R.id.fl_filter_date_ok);
        // An end date without a start date is refused with a toast and the list stays as it was.
        assertEquals(main.getString(R.string.intellect_alarm_msg_starttime_tip), ShadowToast.getTextOfLatestToast());
        pickDate(main, R.id.tv_filter_start_time);
        click(main, R.id.fl_filter_date_ok);
        // Start and end set by the picker keep only the one-minute-old type 12 alarm, shown as
        // "testing", while the three-day-old one falls outside.
        TestSupport.waitFor("date filter", () -> rows(main) == 1);
        assertNotNull(StartTest.findByText(main.findViewById(R.id.rv_msg_list), main.getString(R.string.intellect_alarm_msg_type_testing)));
    }

    static void tapRow(MainActivity main, String devName) {
        // Taps a row of the message list.
        tapRow(main, R.id.rv_msg_list, devName);
    }

    /** Taps the row of the list {@code listId} that shows {@code text}. */
    static void tapRow(MainActivity main, int listId, String text) {
        View row = StartTest.findByText(main.findViewById(listId), text);
        while (row.getParent() != main.findViewById(listId)) row = (View) row.getParent();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A message opens its detail, its picture and the device's live video; an unknown device is refused. */
    @Test
    public void aMessageOpensItsDetailPictureAndLiveVideo() throws Exception {
        MainActivity main = startWithPush("13800138001");
        DPS_API.deliverToToken(token(), alarm(DID, 12, 60_000));
        DPS_API.deliverToToken(token(), alarm("ZWYZ-000999-ZZZZZ", 12, 120_000));
        TestSupport.waitFor("stored", () -> PushInfoDb.queryAllPushInfos().size() == 2);
        openMessages(main);
        TestSupport.waitFor("list", () -> rows(main) == 2);

        tapRow(main, "Gate");
        // Page 12 is the message detail.
        assertEquals(12, main.currentPage);
        assertEquals(main.getString(R.string.intellect_alarm_msg_type_testing), ((TextView) main.findViewById(R.id.tv_msg_type)).getText().toString());
        // the device holds the scene picture the message names; "see detail" fetches and shows it
        byte[] picture = ("JPEG" + main.chooseDevPushInfo.getFilePath(1)).getBytes();
        StandInDeviceHost.get().camera(DID).addFile(main.chooseDevPushInfo.getFilePath(1), picture);
        click(main, R.id.fl_msg_see_detail);
        Intent pager = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        java.io.File file = new java.io.File(main.chooseDevPushInfo.getSnapShotPath(1));
        // The download is complete when the local snapshot file has as many bytes as the camera's
        // file.
        TestSupport.waitFor("picture", () -> file.length() == picture.length);
        assertEquals(file.getPath(), pager.getStringArrayListExtra("image_urls").get(0));
        Robolectric.buildActivity(ImagePagerActivity.class, pager).setup();
        click(main, R.id.ll_msg_live);
        // Live view is page 2, and BACK returns to the detail on page 12.
        assertEquals(2, main.currentPage);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, main.currentPage);

        // a message of a device that is not in the account opens nothing
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // Matches the unknown device's row by part of its DID text.
        tapRow(main, "000999");
        while (shadowOf(main).getNextStartedActivity() != null) ;
        click(main, R.id.fl_msg_see_detail);
        // The detail tap for a device not in the account shows the no-device toast and starts
        // nothing, and the live tap leaves the page on 12.
        assertEquals(main.getString(R.string.intellect_doorlimit_device_no_exist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        click(main, R.id.ll_msg_live);
        assertEquals(12, main.currentPage);
    }

    /** Rows older than 30 days are purged when the list loads; an empty list says so. */
    @Test
    public void oldAlarmsArePurgedAndTheEmptyListSaysSo() throws Exception {
        MainActivity main = startWithPush("13800138002");
        // An alarm 31 days old is stored first, then removed when the list loads, because it is
        // older than 30 days.
        DPS_API.deliverToToken(token(), alarm(DID, 12, 31 * 24 * 3600_000L));
        TestSupport.waitFor("stored", () -> PushInfoDb.queryAllPushInfos().size() == 1);
        openMessages(main);
        TestSupport.waitFor("purged", () -> PushInfoDb.queryAllPushInfos().isEmpty());
        // Only after the purge does the empty view appear, with the empty-list tip and no rows.
        TestSupport.waitFor("empty view", () -> main.findViewById(R.id.list_empty).isShown());
        assertEquals(0, rows(main));
        assertEquals(main.getString(R.string.intellect_alarm_msg_empty_tip), ((TextView) main.findViewById(R.id.tv_empty_tip)).getText().toString());
    }
}
