/*
 * Sets up each device settings page test: registers a camera under one device id with
 * StandInDeviceHost, adds a matching DeviceInfo to the global FList, and opens
 * DeviceConfigActivity for a page tag. Tests call reopen, then view, click and toast on the open
 * page. Every step that can start camera traffic ends with pump, which alternates waiting for host
 * deliveries with running the main looper, so replies and toasts land before assertions. tearDown
 * destroys the page before the StandIns are cleared.
 */
package com.megvii.cubelive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.model.DeviceInfo;
import com.p2p.pppp_api.StandInCamera;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Opens device settings pages as DevicevEditActivity opens them, for a device on a stand-in camera. */
public abstract class DevicePageTestBase {
    static final String DID = "ZWYZ-000123-ABCDE";
    StandInCamera cam;
    DeviceInfo device;
    ActivityController<DeviceConfigActivity> page;

    @Before
    public void setUp() {
        // spinners tell their listeners after layout, as on a phone
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The user and password match the DeviceInfo below, so the page logs in with what the
        // camera accepts; tests keep the returned camera to read and change its state.
        cam = StandInDeviceHost.get().add(DID, "admin", "123456");
        device = new DeviceInfo(1, "Porch", DID, "admin", "123456", 1, 3, 0, "");
        // One channel by default; the second-channel image test raises this to 2 before reopening.
        device.setChannelSize(1);
        // The intent built in open carries position 0, which picks the first entry of this global
        // list.
        FList.getInstance().add(device);
    }

    @After
    public void tearDown() {
        // The page is destroyed before clearStandIns so its lifecycle ends while its camera is
        // still registered.
        close();
        TestSupport.clearStandIns();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Opens a settings page with the extras DevicevEditActivity sends and waits for the camera. */
    static ActivityController<DeviceConfigActivity> open(String tag) throws InterruptedException {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceConfigActivity.class)
                .putExtra("tag", tag).putExtra("position", 0).putExtra("ipc", true);
        ActivityController<DeviceConfigActivity> c = Robolectric.buildActivity(DeviceConfigActivity.class, i).setup();
        pump();
        return c;
    }

    /**
     * Twenty rounds, each waiting up to 500 ms for host deliveries, then advancing the main looper
     * clock by 50 ms and sleeping 20 ms of real time. That gives about 1 s of looper time in all,
     * enough for chains of request, reply and UI update.
     */
    static void pump() throws InterruptedException {
        for (int k = 0; k < 20; k++) {
            StandInDeviceHost.get().awaitDelivered(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Resetting toasts makes toast() report only what the new page shows, not a message left from
     * the previous one.
     */
    void reopen(String tag) throws InterruptedException {
        close();
        ShadowToast.reset();
        page = open(tag);
    }

    /**
     * Does nothing when no page is open, so tearDown can call it after a test that never opened
     * one.
     */
    void close() {
        if (page != null) {
            page.pause().stop().destroy();
            page = null;
        }
    }

    /**
     * T is inferred from the caller's target type; a mismatch fails with ClassCastException at the
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    <T> T view(int id) {
        return (T) page.get().findViewById(id);
    }

    void click(int id) throws InterruptedException {
        page.get().findViewById(id).performClick();
        pump();
    }

    /**
     * Returns null when no toast has been shown since the last reset.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
