package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.megvii.cubelive.activity.DevicevEditActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.UpdateActivity;
import com.p2p.pppp_api.StandInCamera;
import com.p2p.pppp_api.StandInDeviceHost;
import com.torbemex.ppcs_api.Update_Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;

/** Cloud firmware upgrade from the device settings, in the screen and in the background service. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    static final String ACCOUNT = "13800138013";
    static final String DID = "ZWYZ-000131-FWUPD";
    StandInCamera cam;
    ServiceController<Update_Service> service;
    /**
     * Every upgrade screen built by openUpdate; background removes the one it has already
     * destroyed so tearDown never destroys it a second time.
     */
    final List<ActivityController<UpdateActivity>> updates = new ArrayList<>();

    @Before
    public void setUp() {
        // The camera has to exist and be bound to the account before openEdit logs in, so that the
        // device list can show "Gate" online.
        TestSupport.startCloud();
        cam = StandInDeviceHost.get().add(DID, "admin", "pwd1").setInfo(1, "IPC", "IPC", "2.0.0-20210101");
        CloudServer.addUser(ACCOUNT, "abc12345");
        CloudServer.bindDevice(ACCOUNT, DID, "admin", "pwd1", "Gate");
    }

    @After
    public void tearDown() {
        // Null when a test never reached background.
        if (service != null) {
            service.destroy();
        }
        for (ActivityController<UpdateActivity> c : updates) {
            c.pause().stop().destroy();
        }
        TestSupport.closeActivities();
        TestSupport.clearStandIns();
    }

    @Test
    public void upgradeFromTheDeviceSettings() throws InterruptedException {
        // 8 << 20 is 8,388,608 bytes, which the row below must show as "8 Mb".
        cam.addFirmware("fw_201.bin", "2.0.1-20210301", 8 << 20, "Sharper night vision");
        DevicevEditActivity edit = openEdit();
        UpdateActivity update = openUpdate(edit);
        ListView list = update.findViewById(R.id.acti_update_lv);
        View row = list.getAdapter().getView(0, null, list);
        // The version 2.0.1-20210301 is expected with a leading V and a space in place of the
        // dash.
        assertEquals("V2.0.1 20210301", text(row, R.id.item_update_name));
        assertEquals("8 Mb", text(row, R.id.item_update_size));
        assertEquals("Sharper night vision", text(row, R.id.item_update_desc).trim());

        // the camera downloads (polled every 2 s), then the upgrade starts: cancelling is refused from then on
        TestSupport.tap(row.findViewById(R.id.item_update_start));
        // The dialog is kept as the root view of one of its own views, so later lookups search its
        // whole window.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_lv).getRootView();
        waitLong("the camera runs the new firmware", 10, () -> "2.0.1-20210301".equals(cam.getVersion()));
        // Lets the dialog's step list catch up with the state the camera reached.
        settle();
        ListView steps = dialog.findViewById(R.id.dialog_update_lv);
        assertEquals(update.getString(R.string.dev_cloud_download),
                text(steps.getAdapter().getView(0, null, steps), R.id.item_update_step_title));
        // Once the upgrade has started, cancel only shows a toast and leaves the dialog open.
        TestSupport.tap(dialog.findViewById(R.id.dialog_update_cancel));
        assertEquals(update.getString(R.string.dev_cloud_upgrade_set), ShadowToast.getTextOfLatestToast());

        // the service asks for the result in the background and tells it in a notification
        service = background(update, dialog);
        // The result comes through the service's own timers, hence the long 30 s limit.
        waitLong("the upgrade result", 30, () -> update.getString(R.string.dev_cloud_upgrad_suc).equals(notice()));
    }

    @Test
    public void noNewerFirmwareOneDownloadAtATimeAndAFailedDownload() throws InterruptedException {
        // A file with the camera's current version counts as no upgrade, so tapping the row only
        // shows the no-data toast.
        cam.addFirmware("fw_200.bin", "2.0.0-20210101", 8 << 20, "Current");
        DevicevEditActivity edit = openEdit();
        TestSupport.tap(edit.findViewById(R.id.dev_update_layout));
        TestSupport.waitFor("no upgrade", () -> edit.getString(R.string.dev_cloud_no_data).equals(toast()));

        // 40 << 20 is 41,943,040 bytes; this is the newer file the two screens below both try to
        // download.
        cam.addFirmware("fw_202.bin", "2.0.2-20210401", 40 << 20, "Larger");
        UpdateActivity first = openUpdate(edit);
        ListView list = first.findViewById(R.id.acti_update_lv);
        TestSupport.tap(list.getAdapter().getView(0, null, list).findViewById(R.id.item_update_start));
        service = background(first, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_lv).getRootView());
        // Update_Service.downloading is a static flag, so the test reads the service's state
        // without a reference to the instance.
        waitLong("the download in the background", 10, () -> Update_Service.downloading);
        assertEquals(first.getString(R.string.dev_cloud_downing), notice());

        // A second screen opened while the first download still runs must be refused with the
        // conflict toast.
        UpdateActivity second = openUpdate(edit);
        list = second.findViewById(R.id.acti_update_lv);
        TestSupport.tap(list.getAdapter().getView(0, null, list).findViewById(R.id.item_update_start));
        assertEquals(second.getString(R.string.dev_cloud_conflict), toast());

        // Making the camera's downloads fail ends the running one: the notification switches to
        // the failure text and the static flag is cleared.
        cam.setDownloadFails(true);
        waitLong("the failed download", 10, () -> second.getString(R.string.dev_cloud_download_fail).equals(notice()));
        assertFalse(Update_Service.downloading);
    }

    /** Killed during an upgrade, the sticky service is started again by the system with no intent. */
    @Test
    public void restartedWithNoIntentAfterBeingKilled() {
        service = Robolectric.buildService(Update_Service.class).create();
        // A null intent is what the system passes when it restarts a sticky service; the call must
        // not throw and must keep answering START_STICKY.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
    }

    /** Taps "background" in the progress dialog: the screen closes and the service starts with the intent it sent. */
    ServiceController<Update_Service> background(UpdateActivity update, View dialog) {
        TestSupport.tap(dialog.findViewById(R.id.dialog_update_background));
        // The background button closes the upgrade screen itself.
        assertTrue(update.isFinishing());
        // Its controller is destroyed here and removed; removing inside the for-each is only fine
        // because the loop breaks right after.
        for (ActivityController<UpdateActivity> c : updates) {
            if (c.get() == update) {
                c.pause().stop().destroy();
                updates.remove(c);
                break;
            }
        }
        // getNextStartedService consumes the queue, so the loop skips any other started service
        // until the START_SERVICE action; if the queue runs out, the null intent fails the test.
        Intent intent = shadowOf(update).getNextStartedService();
        while (!"com.torbemex.ppcs_api.Update_Service.START_SERVICE".equals(intent.getAction())) {
            intent = shadowOf(update).getNextStartedService();
        }
        // create then startCommand mirrors the platform's onCreate then onStartCommand, with the
        // same intent the screen sent.
        return Robolectric.buildService(Update_Service.class, intent).create().startCommand(0, 1);
    }

    /** Logs in, opens the device list and the settings of the device and asks for its status, as a user does. */
    DevicevEditActivity openEdit() throws InterruptedException {
        // Opens the main screen with the intent loginAs gives for the account.
        MainActivity main = TestSupport.open(MainActivity.class, TestSupport.loginAs(ACCOUNT, "abc12345"));
        DeviceListTest.waitForStatus(main, "Gate", R.string.device_list_online);
        TestSupport.tap(DeviceListTest.row(main, "Gate").findViewById(R.id.eventLayout));
        // The row tap starts the settings screen for a result; its intent is taken from the shadow
        // and the screen built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        DevicevEditActivity edit = TestSupport.open(DevicevEditActivity.class, intent);
        TestSupport.tap(edit.findViewById(R.id.tv_get_status)); // a cloud camera shows its rows once it answers
        TestSupport.waitFor("the camera rows", () -> edit.findViewById(R.id.dev_update_layout).isShown());
        // Lets the status answer finish updating the other rows before a test taps them.
        settle();
        return edit;
    }

    /**
     * Taps the cloud upgrade row and opens the screen it starts. Android parcels an intent's extras
     * when the activity is started (the edit screen empties its list right after); Robolectric
     * keeps the live objects, so a monitor takes the parcelled copy the platform would deliver.
     */
    UpdateActivity openUpdate(DevicevEditActivity edit) {
        List<Intent> started = new ArrayList<>();
        // Copies each started intent through a Parcel, so the test sees the extras as they were at
        // the moment of the start.
        Instrumentation.ActivityMonitor monitor = new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                Parcel parcel = Parcel.obtain();
                intent.writeToParcel(parcel, 0);
                // Rewinds to the start of the written data; without it createFromParcel would read
                // past the end.
                parcel.setDataPosition(0);
                started.add(Intent.CREATOR.createFromParcel(parcel));
                parcel.recycle();
                // Returning null does not intercept the start, so the activity start goes on as
                // usual.
                return null;
            }
        };
        ShadowInstrumentation.getInstrumentation().addMonitor(monitor);
        try {
            TestSupport.tap(edit.findViewById(R.id.dev_update_layout));
            TestSupport.waitFor("the upgrade screen", () -> !started.isEmpty());
        } finally {
            ShadowInstrumentation.getInstrumentation().removeMonitor(monitor);
        }
        assertEquals(UpdateActivity.class.getName(), started.get(0).getComponent().getClassName());
        // setup runs the screen through create, start and resume with the copied intent.
        ActivityController<UpdateActivity> c = Robolectric.buildActivity(UpdateActivity.class, started.get(0)).setup();
        updates.add(c);
        return c.get();
    }

    /**
     * Three rounds, each waiting up to 1 s for the camera host to deliver and then running 100 ms
     * of main-looper time.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            StandInDeviceHost.get().awaitDelivered(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Like TestSupport.waitFor, for the upgrade's own timers (seconds apart, in real time). */
    static void waitLong(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The long literal keeps the product from overflowing int: 10 s is 10,000,000,000 ns, past
        // the int range.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so an already true
            // condition returns at once.
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            StandInDeviceHost.get().awaitDelivered(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static String notice() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing has been posted under id 1111, and callers compare by calling equals
        // on the expected text.
        Notification n = shadowOf(nm).getNotification(1111);
        // String.valueOf turns a missing title into the text "null" rather than returning null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String toast() {
        // Toast text is a CharSequence; it is turned into a String for comparison with getString
        // results.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
