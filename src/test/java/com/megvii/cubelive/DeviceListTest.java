/*
 * Covers the device list screen end to end under Robolectric: each test seeds the cloud server
 * with accounts and bindings and the device host with cameras, logs in through openMain, then acts
 * on the screens. A screen opened by another is built from the intent the opener started, and its
 * result is passed back with receiveResult, so the starting activity sees the same flow it would
 * on a phone. The static helpers are shared and are also called from outside this class, for
 * example openEditFromList. The cloud is started before each test and everything registered is
 * cleared after it, so tests do not see each other's accounts or cameras.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.megvii.cubelive.activity.DeviceAddActivity;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.activity.DevicevEditActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.ModifyDeviceActivity;
import com.megvii.cubelive.activity.QRActivity;
import com.megvii.cubelive.activity.ScanActivity;
import com.megvii.cubelive.fragment.DeviceFragment;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import standin.cloud.CloudServer;

/** The device list, adding (by DID, by address, by QR code), editing, removing or giving back a device, moving a local one to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * The login account and the cloud user it is bound to; every test logs in with it using the
     * password abc12345.
     */
    static final String ACCOUNT = "13800138000";
    static final String DID = "ZWYZ-000123-ABCDE";

    @Before
    public void setUp() {
        TestSupport.startCloud();
        // Grants the app's runtime permissions up front so no screen stops at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
    }

    @After
    public void tearDown() {
        // Drops every account, binding and camera a test registered, so the next test starts
        // empty.
        TestSupport.clearStandIns();
    }

    /** Logs in through the real screens and opens the main screen on the device list. */
    static MainActivity openMain() {
        // loginAs returns the intent that MainActivity is built with, so the main screen opens
        // already logged in.
        Intent intent = TestSupport.loginAs(ACCOUNT, "abc12345");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The row of the device list whose name is {@code name}, or null. */
    static View row(Activity main, String name) {
        ListView list = main.findViewById(R.id.lv_dev_manager);
        // Only rows currently laid out as children are searched, so a row scrolled out of view is
        // reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_dev_title);
            // contentEquals compares against the CharSequence from getText without turning it into
            // a String first.
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns null while the row is missing, so waitForStatus keeps polling instead of failing on
     * a list that has not filled yet.
     */
    static String status(Activity main, String name) {
        View row = row(main, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.tv_dev_status)).getText().toString();
    }

    /**
     * Resolves the status string once, then polls until the row's status text matches it exactly.
     */
    static void waitForStatus(Activity main, String name, int res) {
        String text = main.getString(res);
        TestSupport.waitFor(name + " " + text, () -> text.equals(status(main, name)));
    }

    /** Taps "+" on the device list and then an entry of its popup; returns the screen it starts. */
    static Intent addFromPopup(MainActivity main, int entry) {
        // The + button opens a popup; the latest popup window is taken as that menu and the chosen
        // entry is tapped inside it.
        TestSupport.tap(main.findViewById(R.id.iv_right_back));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TestSupport.tap(popup.getContentView().findViewById(entry));
        // Returns the intent started for a result, so the caller can build that screen and later
        // pass its result back to main.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void expectToast(Activity a, int saveId, int res, Object... args) {
        // Clearing the toasts first means an earlier toast with the same text cannot satisfy the
        // wait.
        ShadowToast.reset();
        TestSupport.tap(a.findViewById(saveId));
        // args fill the string's placeholders, for example "139****1111" in
        // device_add_bind_another_user.
        String text = a.getString(res, args);
        TestSupport.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Only fills the four fields; the caller decides when to tap save.
     */
    static void addByDid(DeviceAddActivity add, String name, String did, String user, String pwd) {
        fill(add, R.id.edtNickName, name);
        fill(add, R.id.edtUID, did);
        fill(add, R.id.edtUserName, user);
        fill(add, R.id.edtSecurityCode, pwd);
    }

    @Test
    public void cloudDevicesShowTheirLiveStateAndTheStatusLoopRechecksThem() {
        // Gate is bound and has a camera; Yard is bound with no camera behind it, so it must show
        // offline.
        StandInDeviceHost.get().add(DID, "admin", "pwd1");
        CloudServer.addUser(ACCOUNT, "abc12345");
        CloudServer.bindDevice(ACCOUNT, DID, "admin", "pwd1", "Gate");
        CloudServer.bindDevice(ACCOUNT, "ZWYZ-000999-ZZZZZ", "admin", "pwd1", "Yard");
        // A device stored only in the local database, which the cloud list does not contain.
        new com.megvii.cubelive.db.DatabaseHelper(RuntimeEnvironment.getApplication())
                .addDevice("Old", "ZWYZ-000777-OLDER", "", "", "admin", "", 3, 1);
        MainActivity main = openMain();

        waitForStatus(main, "Gate", R.string.device_list_online);
        waitForStatus(main, "Yard", R.string.device_list_offline);
        // Once the cloud list has loaded, the local-only device is no longer in FList.
        assertNull("a local device the cloud does not list is dropped", FList.getInstance().getDeviceInfoById("ZWYZ-000777-OLDER"));
        ListView list = main.findViewById(R.id.lv_dev_manager);
        View yard = row(main, "Yard");
        TestSupport.tap(new View(main));
        // Converts the row's child index to an adapter position by adding the first visible
        // position, as performItemClick expects.
        list.performItemClick(yard, list.indexOfChild(yard) + list.getFirstVisiblePosition(), 0);
        // Tapping an offline row only shows the offline toast.
        assertEquals(main.getString(R.string.device_list_offline), ShadowToast.getTextOfLatestToast());

        // Switching the camera off must turn Gate offline without reopening the screen.
        StandInDeviceHost.get().camera(DID).setOnline(false);
        waitForStatus(main, "Gate", R.string.device_list_offline);
        StandInDeviceHost.get().camera(DID).setOnline(true);
        // Advances the main looper clock 15 seconds so the periodic status check comes due and
        // sees the camera online again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitForStatus(main, "Gate", R.string.device_list_online);
    }

    @Test
    public void addACameraByItsDid() {
        StandInDeviceHost.get().add(DID, "admin", "pwd1");
        MainActivity main = openMain();
        Intent intent = addFromPopup(main, R.id.ll_manually_add);
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class, intent).setup().get();
        addByDid(add, "Gate", DID, "admin", "pwd1");
        TestSupport.tap(add.findViewById(R.id.iv_right_back));
        // The add screen finishing is the sign that the cloud accepted the device.
        TestSupport.waitFor("device added", add::isFinishing);
        // The account now holds exactly this one DID.
        assertEquals(java.util.Arrays.asList(DID), CloudServer.deviceDids(ACCOUNT));

        // Passes the add screen's result to main as the reply to this intent, which shows the
        // success toast and refreshes the list.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals(main.getString(R.string.device_add_success), ShadowToast.getTextOfLatestToast());
        waitForStatus(main, "Gate", R.string.device_list_online);
    }

    /**
     * Each check below must fail with its own toast, and none of them may bind a device, as the
     * final assertion checks.
     */
    @Test
    public void addingChecksTheFormTheOwnerAndTheDevice() {
        StandInDeviceHost.get().add(DID, "admin", "pwd1");
        StandInDeviceHost.get().add("ZWYZ-000200-BBBBB", "admin", "pwd1");
        CloudServer.addUser(ACCOUNT, "abc12345");
        CloudServer.bindDevice(ACCOUNT, DID, "admin", "pwd1", "Gate");
        CloudServer.addUser("13900001111", "abc12345");
        CloudServer.bindDevice("13900001111", "ZWYZ-000300-CCCCC", "admin", "pwd1", "Theirs");
        MainActivity main = openMain();
        waitForStatus(main, "Gate", R.string.device_list_online);
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class, addFromPopup(main, R.id.ll_manually_add)).setup().get();

        // An empty form is refused first on the missing device name.
        expectToast(add, R.id.iv_right_back, R.string.device_add_device_name_empty_tip);
        // A lowercase DID with short groups fails the format check.
        addByDid(add, "Cam", "zwyz-12-abc", "admin", "pwd1");
        expectToast(add, R.id.iv_right_back, R.string.device_add_did_format_tip);
        addByDid(add, "Cam", "ZWYZ-000200-BBBBB", "", "pwd1");
        expectToast(add, R.id.iv_right_back, R.string.device_add_please_enter_username);
        // A DID already bound to this account is refused as already added.
        addByDid(add, "Cam", DID, "admin", "pwd1");
        expectToast(add, R.id.iv_right_back, R.string.device_add_added);
        // A device owned by another account is refused, naming that account with its middle digits
        // starred.
        addByDid(add, "Cam", "ZWYZ-000300-CCCCC", "admin", "pwd1");
        expectToast(add, R.id.iv_right_back, R.string.device_add_bind_another_user, "139****1111");
        // A wrong admin password is caught when the device is checked.
        addByDid(add, "Cam", "ZWYZ-000200-BBBBB", "admin", "wrong");
        expectToast(add, R.id.iv_right_back, R.string.device_add_admin_pwd_wrong);
        // A well-formed DID with no camera registered for it fails with the network error.
        addByDid(add, "Cam", "ZWYZ-000400-DDDDD", "admin", "pwd1");
        expectToast(add, R.id.iv_right_back, R.string.device_add_net_err);
        assertEquals(java.util.Arrays.asList(DID), CloudServer.deviceDids(ACCOUNT));
    }

    @Test
    public void addACameraByAddressAndPort() {
        StandInDeviceHost.get().add("p6s---127.0.0.1:8000", "admin", "pwd1");
        MainActivity main = openMain();
        Intent intent = addFromPopup(main, R.id.ll_manually_add);
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class, intent).setup().get();
        // The mode field opens a popup list; item 1 switches the form to address and port input,
        // which the next assertion checks.
        TestSupport.tap(add.findViewById(R.id.txtMode));
        ListView modes = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        modes.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_ip).getVisibility());
        fill(add, R.id.edtNickName, "Porch");
        fill(add, R.id.edtUserName, "admin");
        fill(add, R.id.edtSecurityCode, "pwd1");
        // Address and port are each checked for being empty, in that order, before the address is
        // validated.
        expectToast(add, R.id.iv_right_back, R.string.tips_dev_ip);
        fill(add, R.id.edtIP, "127.0.0.1");
        expectToast(add, R.id.iv_right_back, R.string.tips_dev_port);
        fill(add, R.id.edtIP, "bad address!");
        fill(add, R.id.edtPort, "8000");
        // A malformed address is refused even with a port given.
        expectToast(add, R.id.iv_right_back, R.string.addressIllegality);
        fill(add, R.id.edtIP, "127.0.0.1");
        TestSupport.tap(add.findViewById(R.id.iv_right_back));
        TestSupport.waitFor("device added", add::isFinishing);
        // The device is bound under the same id that was registered with the host.
        assertEquals(java.util.Arrays.asList("p6s---127.0.0.1:8000"), CloudServer.deviceDids(ACCOUNT));
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        waitForStatus(main, "Porch", R.string.device_list_online);
    }

    /** An IP-added recorder: its open editor gets the online status through the list, shows the recorder menu, and the disk page lists the disk. */
    @Test
    public void anIpRecorderShowsItsRecorderMenuAndDisk() {
        String nvr = "p6s---127.0.0.1:8000";
        // The camera reports recorder information and one disk named HDD1, which the disk page
        // must list.
        StandInDeviceHost.get().add(nvr, "admin", "pwd1").setInfo(4, "NVR", "NVR", "V1").set("sdcard", "sdcard_name", "HDD1");
        DevicevEditActivity edit = openEditFromList(nvr, "Recorder");
        // Tapping the status row requests the device's state; the recorder menu only appears once
        // that answer arrives.
        TestSupport.tap(edit.findViewById(R.id.tv_get_status));
        TestSupport.waitFor("the recorder menu", () -> edit.findViewById(R.id.ex_hvr_config) != null);
        android.widget.ExpandableListView menu = edit.findViewById(R.id.ex_hvr_config);
        // A child row can only be clicked while its group is expanded, so group 2 is opened first.
        menu.expandGroup(2);
        // Packs group 2 and child 0 into one position, then converts it to the flat list index
        // that performItemClick needs.
        menu.performItemClick(null, menu.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        // The disk page is started without a result, so it is taken from the plain
        // started-activity queue.
        DeviceConfigActivity disk = Robolectric.buildActivity(DeviceConfigActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        TestSupport.waitFor("the disk row", () -> StartTest.findByText(disk.getWindow().getDecorView(), "HDD1") != null);
    }

    /** Renaming an IP camera and then saving its edit screen keeps the camera's password. */
    @Test
    public void savingARenamedIpCameraKeepsItsPassword() {
        String cam = "p6s---127.0.0.1:8000";
        StandInDeviceHost.get().add(cam, "admin", "pwd1");
        DevicevEditActivity edit = openEditFromList(cam, "Porch");
        TestSupport.tap(edit.findViewById(R.id.ll_dev_name));
        Intent nameIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        ModifyDeviceActivity name = Robolectric.buildActivity(ModifyDeviceActivity.class, nameIntent).setup().get();
        fill(name, R.id.et_content, "Back porch");
        TestSupport.tap(name.findViewById(R.id.tv_right_save));
        TestSupport.waitFor("name saved", name::isFinishing);
        // Result code 200 is what the edit screen handles as a saved name.
        shadowOf(edit).receiveResult(nameIntent, 200, shadowOf(name).getResultIntent());
        // Leaving the edit screen saves the device; the progress dialog closing marks the end of
        // that save.
        TestSupport.tap(edit.findViewById(R.id.iv_right_back));
        TestSupport.waitFor("the save to end", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Back porch", FList.getInstance().getDeviceInfoById(cam).getNickName());
        assertEquals("pwd1", FList.getInstance().getDeviceInfoById(cam).getPassWord());
    }

    /** Binds the device to the account, logs in and opens the device's edit screen from its row once it is online. */
    static DevicevEditActivity openEditFromList(String did, String name) {
        CloudServer.addUser(ACCOUNT, "abc12345");
        CloudServer.bindDevice(ACCOUNT, did, "admin", "pwd1", name);
        MainActivity main = openMain();
        // Waits for online before tapping, so the edit screen opens on a device whose status is
        // known.
        waitForStatus(main, name, R.string.device_list_online);
        TestSupport.tap(row(main, name).findViewById(R.id.eventLayout));
        return Robolectric.buildActivity(DevicevEditActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Depth-first search returning the first ListView found, or null when the tree holds none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void scanningADeviceQrCodeOpensTheAddScreenWithItsId() throws Exception {
        // Registers a back-facing camera so the scan view has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = openMain();
        Intent scanIntent = addFromPopup(main, R.id.ll_qrcode_add);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        // QRCodeView keeps its camera in a private field; reflection fetches it so the test can
        // feed preview frames itself.
        Field field = QRCodeView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan.findViewById(R.id.zxingview));

        // Text that is not a device id is refused with the format toast and the scan screen stays
        // open.
        shadowOf(camera).invokePreviewCallback(frame(camera, "hello"));
        assertEquals(scan.getString(R.string.device_add_by_qrcode_format_tip), ShadowToast.getTextOfLatestToast());
        // A payload starting with the DID and a comma is accepted and closes the scan screen.
        shadowOf(camera).invokePreviewCallback(frame(camera, DID + ",x"));
        assertTrue(scan.isFinishing());

        // Passing the scan result back makes main open the add screen with the scanned DID filled
        // in.
        shadowOf(main).receiveResult(scanIntent, 200, shadowOf(scan).getResultIntent());
        Intent addIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class, addIntent).setup().get();
        assertEquals(DID, ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
        assertEquals(add.getString(R.string.device_add_by_qrcode), ((TextView) add.findViewById(R.id.tv_top_title)).getText().toString());
    }

    /** A camera preview frame (NV21) showing a QR code of {@code text}. */
    static byte[] frame(Camera camera, String text) throws Exception {
        // The preview size must match the frame's dimensions so the decoder reads the buffer as
        // 400 by 400.
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(400, 400);
        camera.setParameters(p);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full-size luma plane and chroma at half that size: 400 x 400 x 3 / 2 =
        // 240000 bytes.
        byte[] data = new byte[400 * 400 * 3 / 2];
        // Luma 0xFF makes the picture white; chroma 128 leaves it colourless.
        java.util.Arrays.fill(data, (byte) 0xFF);
        java.util.Arrays.fill(data, 400 * 400, data.length, (byte) 128);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Each dark module of the 300 x 300 code is drawn black, offset 50 on both axes,
                // so 50 + 300 + 50 = 400 centres it in the frame.
                if (m.get(x, y)) data[(y + 50) * 400 + x + 50] = 0;
            }
        }
        return data;
    }

    @Test
    public void editShowQrAndRemoveADevice() {
        StandInDeviceHost.get().add(DID, "admin", "pwd1");
        CloudServer.addUser(ACCOUNT, "abc12345");
        CloudServer.bindDevice(ACCOUNT, DID, "admin", "pwd1", "Gate");
        MainActivity main = openMain();
        waitForStatus(main, "Gate", R.string.device_list_online);
        TestSupport.tap(row(main, "Gate").findViewById(R.id.eventLayout));
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        DevicevEditActivity edit = Robolectric.buildActivity(DevicevEditActivity.class, editIntent).setup().get();

        TestSupport.tap(edit.findViewById(R.id.ll_dev_name));
        Intent nameIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        ModifyDeviceActivity name = Robolectric.buildActivity(ModifyDeviceActivity.class, nameIntent).setup().get();
        // An empty name is refused before anything is sent.
        fill(name, R.id.et_content, "");
        expectToast(name, R.id.tv_right_save, R.string.str52);
        fill(name, R.id.et_content, "Front door");
        TestSupport.tap(name.findViewById(R.id.tv_right_save));
        TestSupport.waitFor("name saved", name::isFinishing);
        shadowOf(edit).receiveResult(nameIntent, 200, shadowOf(name).getResultIntent());
        assertEquals("Front door", ((TextView) edit.findViewById(R.id.edtNickName)).getText().toString());
        assertEquals("Front door", FList.getInstance().getDeviceInfoById(DID).getNickName());

        TestSupport.tap(edit.findViewById(R.id.ll_password));
        Intent pwdIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        ModifyDeviceActivity pwd = Robolectric.buildActivity(ModifyDeviceActivity.class, pwdIntent).setup().get();
        fill(pwd, R.id.et_content, "wrong");
        // The new password is checked against the camera first, so a password it rejects is
        // refused.
        expectToast(pwd, R.id.tv_right_save, R.string.device_add_admin_pwd_wrong);
        // Changing the camera's credentials to pwd2 lets the new password pass that check.
        StandInDeviceHost.get().camera(DID).setCredentials("admin", "pwd2");
        fill(pwd, R.id.et_content, "pwd2");
        TestSupport.tap(pwd.findViewById(R.id.tv_right_save));
        TestSupport.waitFor("password saved", pwd::isFinishing);
        // The accepted password is stored in the device list.
        assertEquals("pwd2", FList.getInstance().getDeviceInfoById(DID).getPassWord());

        TestSupport.tap(edit.findViewById(R.id.acti_edit_did_iv));
        // The QR screen is started without a result and receives the DID as the "did" extra.
        Intent qrIntent = shadowOf(edit).getNextStartedActivity();
        assertEquals(DID, qrIntent.getStringExtra("did"));
        QRActivity qr = Robolectric.buildActivity(QRActivity.class, qrIntent).setup().get();
        assertNotNull(((android.widget.ImageView) qr.findViewById(R.id.acti_qr_iv)).getDrawable());

        TestSupport.tap(edit.findViewById(R.id.tv_delete));
        // Removing needs the positive button of the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("device removed", edit::isFinishing);
        assertTrue(CloudServer.deviceDids(ACCOUNT).isEmpty());
        // Passing the edit screen's result back makes main drop the row; idling the looper lets
        // the list redraw.
        shadowOf(main).receiveResult(editIntent, 200, shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(main, "Front door"));
        // The removed device must also be gone from FList.
        assertEquals(0, FList.getInstance().size());
    }

    @Test
    public void dropADeviceSharedToMe() {
        StandInDeviceHost.get().add(DID, "admin", "pwd1");
        CloudServer.addUser(ACCOUNT, "abc12345");
        CloudServer.addUser("13900001111", "abc12345");
        // The device belongs to 13900001111 and is shared with ACCOUNT, who accepts it, so ACCOUNT
        // sees it as a guest.
        CloudServer.bindSharedDevice("13900001111", DID, "admin", "pwd1", "Theirs");
        CloudServer.shareDevice("13900001111", DID, ACCOUNT);
        CloudServer.confirmShare(ACCOUNT, DID);
        MainActivity main = openMain();
        waitForStatus(main, "Theirs", R.string.device_list_online);
        TestSupport.tap(row(main, "Theirs").findViewById(R.id.eventLayout));
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        DevicevEditActivity edit = Robolectric.buildActivity(DevicevEditActivity.class, editIntent).setup().get();
        // Guests get no password row on the edit screen.
        assertEquals("a guest cannot change the password", View.GONE, edit.findViewById(R.id.ll_password).getVisibility());

        TestSupport.tap(edit.findViewById(R.id.tv_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // For a guest, delete gives the share back: ACCOUNT loses the device while the owner keeps
        // it.
        TestSupport.waitFor("share given back", edit::isFinishing);
        assertTrue(CloudServer.deviceDids(ACCOUNT).isEmpty());
        assertEquals(java.util.Arrays.asList(DID), CloudServer.deviceDids("13900001111"));
        shadowOf(main).receiveResult(editIntent, 200, shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(main, "Theirs"));
    }

    @Test
    public void moveALocalDeviceIntoTheAccount() {
        // This camera has an empty admin password, matching the empty password in the local record
        // below.
        StandInDeviceHost.get().add(DID, "admin", "");
        // the camera a hotspot search stored while nobody was logged in (DeviceFragment.addLocalDevice)
        new com.megvii.cubelive.db.DatabaseHelper(RuntimeEnvironment.getApplication())
                .addDevice("000123", DID, "", "", "admin", "", 3, 0);
        Intent intent = TestSupport.loginAs(ACCOUNT, "abc12345");
        // the user opens the device before the cloud list has answered (which drops devices it does not list)
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        // AsyncTasks are queued in `held` and not run in this test, so the cloud list never
        // answers and cannot drop the local device.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets the main screen lay out its list so the local row can be found.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.tap(row(main, "000123").findViewById(R.id.eventLayout));
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        DevicevEditActivity edit = Robolectric.buildActivity(DevicevEditActivity.class, editIntent).setup().get();
        // Restores normal AsyncTask execution so the move to the cloud can reach the server.
        ShadowPausedAsyncTask.overrideExecutor(null);

        View toCloud = edit.findViewById(R.id.frag_dev_local2cloud);
        // A local device shows the move-to-cloud entry on its edit screen.
        assertEquals(View.VISIBLE, toCloud.getVisibility());
        TestSupport.tap(toCloud);
        TestSupport.waitFor("device moved to the cloud", edit::isFinishing);
        assertEquals(java.util.Arrays.asList(DID), CloudServer.deviceDids(ACCOUNT));
        // After the move, the edit screen goes back to the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }
}
