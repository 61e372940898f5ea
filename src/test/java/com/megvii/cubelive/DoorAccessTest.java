/*
 * Covers door-access linkages on the Smart page of a signed-in user with a recorder named Hall.
 * addGate walks the add-door screen through each missing-field toast, then picks a camera channel
 * and an output, runs a test opening and saves. openGate opens a door's screen while holding the
 * recorder's answers until the screen listens, and openDoor taps Open and waits for the resulting
 * toast. The tests then edit and delete a linkage, and open the door while the recorder's output
 * is on, switched off and offline.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.megvii.cubelive.activity.AddLimitDoorActivity;
import com.megvii.cubelive.activity.LimitCtrlActivity;
import com.megvii.cubelive.activity.LimitDoorOpenActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.RelevanceChannelActivity;
import com.p2p.pppp_api.StandInCamera;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;


/** Door-access linkages and opening a door while watching its cameras. */
@RunWith(RobolectricTestRunner.class)
public class DoorAccessTest {
    /** Camera 1 of the recorder drives IPC output 1; camera 2 has an output that is switched off. */
    static final String LINKS = "<linkControlList><passLinkChannel><channle>1</channle><ipcSensorOut><mode>1</mode><id>1</id>"
            + "</ipcSensorOut></passLinkChannel><passLinkChannel><channle>2</channle><nvrSensorOut><mode>0</mode><id>1</id>"
            + "</nvrSensorOut></passLinkChannel></linkControlList>";

    @Before
    public void setUp() throws Exception {
        // Clears state kept from an earlier run, so the Smart page starts as on a fresh install.
        AlarmVoiceTest.forgetLastRun();
    }

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    /**
     * Waits past the click throttle so the save tap counts, then idles the looper so the
     * validation toast or confirmation dialog is showing when the caller checks.
     */
    static void save(AddLimitDoorActivity add) throws InterruptedException {
        Thread.sleep(510); // ClickThrottle
        add.findViewById(R.id.tv_right_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after the throttle wait too, so the screen reflects earlier results before its text is
     * searched.
     */
    static void tap(View root, String text) throws InterruptedException {
        Thread.sleep(510); // ClickThrottle
        shadowOf(Looper.getMainLooper()).idle();
        AlarmVoiceTest.click(root, text);
    }

    /** Adds the door Gate: camera 1 of Hall as its video, output 1 of camera 1 as its control, tested. */
    static void addGate(MainActivity main) throws Exception {
        StandInCamera nvr = StandInDeviceHost.get().camera(AlarmVoiceTest.NVR);
        AlarmVoiceTest.click(main.getWindow().getDecorView(), main.getString(R.string.intellect_add_door_limit));
        AddLimitDoorActivity add = FaceLibraryTest.open(AddLimitDoorActivity.class, main);
        View screen = add.getWindow().getDecorView();
        // Saving with nothing filled in stops at the name.
        save(add);
        assertEquals(add.getString(R.string.intellect_doorlimit_please_input_name), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.edt_DevName)).setText("Gate");
        save(add);
        assertEquals(add.getString(R.string.intellect_doorlimit_select_relation_video), ShadowToast.getTextOfLatestToast());

        tap(screen, add.getString(R.string.intellect_doorlimit_relation_video));
        RelevanceChannelActivity channels = FaceLibraryTest.open(RelevanceChannelActivity.class, add);
        AlarmVoiceTest.click(channels.getWindow().getDecorView(), add.getString(R.string.Cam) + 1);
        AlarmVoiceTest.click(channels.getWindow().getDecorView(), add.getString(R.string.common_ok));
        FaceLibraryTest.returnResult(channels, add);
        // With a name and a video channel set, the next missing field is the control output.
        save(add);
        assertEquals(add.getString(R.string.intellect_doorlimit_select_ctrl), ShadowToast.getTextOfLatestToast());

        tap(screen, add.getString(R.string.intellect_doorlimit_ctrl));
        LimitCtrlActivity ctrl = FaceLibraryTest.open(LimitCtrlActivity.class, add);
        View ctrlScreen = ctrl.getWindow().getDecorView();
        // Matches the first passLinkChannel in LINKS: channel 1 with IPC output 1, for example Cam
        // + "1 " + output label + "1".
        String output = add.getString(R.string.Cam) + "1 " + add.getString(R.string.intellect_doorlimit_ipc_output) + "1";
        // The output list is filled from the recorder's linkControl reply, so wait for the
        // request, its delivery and the UI update before expanding Hall.
        TestSupport.waitFor("the outputs of Hall", () -> nvr.requests().contains("GET /ISAPI/AIScreen/linkControl"));
        StandInDeviceHost.get().awaitDelivered(2000);
        shadowOf(Looper.getMainLooper()).idle();
        AlarmVoiceTest.click(ctrlScreen, "Hall");
        assertTrue(StartTest.findByText(ctrlScreen, output).isShown());
        AlarmVoiceTest.click(ctrlScreen, output);
        FaceLibraryTest.returnResult(ctrl, add);

        save(add); // not tested yet
        // Confirming the untested-door dialog keeps the add screen open instead of saving.
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), add.getString(R.string.common_ok));
        assertFalse(add.isFinishing());
        tap(screen, add.getString(R.string.intellect_doorlimit_test));
        LimitDoorOpenActivity test = FaceLibraryTest.open(LimitDoorOpenActivity.class, add);
        openDoor(test);
        // The test opening reaches the recorder as one opening of channel 1, output 1.
        assertEquals(Arrays.asList("1:1"), nvr.doorOpenings());
        save(add);
        // After the test has run, the dialog offers to mark the door as working; choosing that
        // saves and closes the screen.
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), add.getString(R.string.intellect_doorlimit_test_nomal));
        assertTrue(add.isFinishing());
        // Pausing and resuming the main screen makes the Smart page reload and show the new door.
        AlarmVoiceTest.mainScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps Gate on the Smart page; returns its door screen once an online recorder has answered its
     * settings query. The answer waits until the screen is up, as over a real link: the screen asks
     * in onCreate and listens from onResume.
     */
    static LimitDoorOpenActivity openGate(MainActivity main) throws InterruptedException {
        StandInCamera nvr = StandInDeviceHost.get().camera(AlarmVoiceTest.NVR);
        // Held answers stay queued until holdAnswers(false), so the reply arrives only after the
        // screen has reached onResume.
        nvr.holdAnswers(true);
        // The count before the tap lets the wait below detect the new request even when earlier
        // tests made the same request.
        int asked = Collections.frequency(nvr.requests(), "GET /ISAPI/AIScreen/linkControl");
        AlarmVoiceTest.click(main.getWindow().getDecorView(), "Gate");
        LimitDoorOpenActivity open = FaceLibraryTest.open(LimitDoorOpenActivity.class, main);
        // An offline recorder is not asked, so waiting would never end.
        if (nvr.isOnline()) {
            TestSupport.waitFor("the door's settings", () -> Collections.frequency(nvr.requests(), "GET /ISAPI/AIScreen/linkControl") > asked);
        }
        nvr.holdAnswers(false);
        return open;
    }

    static void openDoor(LimitDoorOpenActivity open) throws InterruptedException {
        // Lets queued replies arrive and the looper settle; the toast reset means the wait below
        // sees only the door's answer.
        Thread.sleep(50);
        StandInDeviceHost.get().awaitDelivered(2000);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        tap(open.getWindow().getDecorView(), open.getString(R.string.intellect_doorlimit_open));
        TestSupport.waitFor("the answer of the door", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void addEditAndDeleteALinkage() throws Exception {
        MainActivity main = AlarmVoiceTest.openSmartPageWithRecorder();
        StandInDeviceHost.get().camera(AlarmVoiceTest.NVR).putConfig("/ISAPI/AIScreen/linkControl", LINKS);
        addGate(main);
        View page = main.getWindow().getDecorView();
        assertNotNull(StartTest.findByText(page, "Gate"));

        // long press: edit the name
        View cell = StartTest.findByText(page, "Gate");
        // Climbs from the label to the ancestor that owns the click listeners, which is the view
        // that takes the long press.
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performLongClick();
        // The long press shows a popup window whose Edit entry opens the add screen prefilled with
        // the door.
        AlarmVoiceTest.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), main.getString(R.string.devices_edit));
        AddLimitDoorActivity edit = FaceLibraryTest.open(AddLimitDoorActivity.class, main);
        ((EditText) edit.findViewById(R.id.edt_DevName)).setText("Front gate");
        save(edit);
        assertTrue(edit.isFinishing());
        AlarmVoiceTest.mainScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        cell = StartTest.findByText(page, "Front gate");
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }

        // long press: delete
        cell.performLongClick();
        AlarmVoiceTest.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), main.getString(R.string.common_delete));
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), main.getString(R.string.common_ok));
        // Checked once right away and again after the page reloads, so the deletion is saved, not
        // only removed from the list shown.
        assertNull(StartTest.findByText(page, "Front gate"));
        AlarmVoiceTest.mainScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(StartTest.findByText(page, "Front gate"));
    }

    @Test
    public void openADoorWhileWatchingItsCamera() throws Exception {
        MainActivity main = AlarmVoiceTest.openSmartPageWithRecorder();
        StandInCamera nvr = StandInDeviceHost.get().camera(AlarmVoiceTest.NVR);
        nvr.putConfig("/ISAPI/AIScreen/linkControl", LINKS);
        addGate(main);
        LimitDoorOpenActivity open = openGate(main);
        openDoor(open);
        assertEquals(open.getString(R.string.intellect_doorlimit_open_success), ShadowToast.getTextOfLatestToast());
        // addGate's test opening plus this one give two openings of channel 1, output 1.
        assertEquals(Arrays.asList("1:1", "1:1"), nvr.doorOpenings());

        // the output was switched off on the recorder: the app finds the change and opens nothing
        nvr.putConfig("/ISAPI/AIScreen/linkControl", LINKS.replace("<mode>1</mode>", "<mode>0</mode>"));
        openDoor(openGate(main));
        assertEquals(main.getString(R.string.intellect_doorlimit_has_been_modify), ShadowToast.getTextOfLatestToast());

        // the recorder goes offline
        nvr.setOnline(false);
        TestSupport.waitFor("the recorder offline", () -> !FList.getInstance().getDeviceInfoById(AlarmVoiceTest.NVR).isOnline());
        // openGate skips its wait here because an offline recorder is not asked.
        openDoor(openGate(main));
        assertEquals(main.getString(R.string.device_playback_device_offline), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached the recorder, so the count stays at two.
        assertEquals(2, nvr.doorOpenings().size());
    }
}
