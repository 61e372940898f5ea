/*
 * Checks the screens that manage a recorder's channels: the channel list opened from device
 * settings; adding a channel by hand, by QR scan or by LAN search; and editing and deleting a
 * channel. Devices come from StandInDeviceHost, and in the first test the recorder is put straight
 * into FList with no cloud or login. Each screen is built from the intent its predecessor started,
 * taken with getNextStartedActivity. Device replies are handled later on the main looper, so
 * settle and TestSupport.waitFor poll while idling, and rowText returns null for rows not yet laid
 * out so polling can go on.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.megvii.cubelive.activity.AddChannalActivity;
import com.megvii.cubelive.activity.AddChannalByHandActivity;
import com.megvii.cubelive.activity.ChannelEditActivity;
import com.megvii.cubelive.activity.ChannelsManager;
import com.megvii.cubelive.activity.DeviceLanSearchActivity;
import com.megvii.cubelive.activity.DevicevEditActivity;
import com.megvii.cubelive.activity.ScanActivity;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.widget.XListView;
import com.p2p.pppp_api.StandInCamera;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An NVR's front-end channels. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    static final String NVR = "ZWYZ-000123-ABCDE";

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    /**
     * Each of three rounds waits for pending device deliveries, passing 2000 to each wait, then
     * runs what they posted on the main looper.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            StandInDeviceHost.get().awaitDelivered(2000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void addChannelByHandFromDeviceSettings() throws Exception {
        // The recorder exists only on the device host and in FList; no cloud account is involved.
        StandInCamera nvr = StandInDeviceHost.get().add(NVR, "admin", "123456").setInfo(4, "NVR", "NVR", "V1");
        DeviceInfo info = new DeviceInfo(1, "Recorder", NVR, "admin", "123456", 1, 0, 0, "");
        info.setChannelSize(4);
        FList.getInstance().add(info);
        Intent edit = new Intent().putExtra("position", 0).putExtra("channel_count", 4)
                .putExtra("channel_connected", 1).putExtra("mList_count", 0);
        DevicevEditActivity device = Robolectric.buildActivity(DevicevEditActivity.class, edit.setClass(
                RuntimeEnvironment.getApplication(), DevicevEditActivity.class)).setup().get();
        device.findViewById(R.id.btnChannelManager).performClick();
        ChannelsManager manager = Robolectric.buildActivity(ChannelsManager.class,
                shadowOf(device).getNextStartedActivity()).setup().get();
        settle();
        XListView list = manager.findViewById(R.id.lv_dev_manager);
        assertEquals(4 + 1, list.getAdapter().getCount());
        // Position 2 is a channel with nothing configured yet, so clicking it opens the ways to
        // add one; the same position clicked later opens the editor instead.
        shadowOf(list).performItemClick(2);
        AddChannalActivity add = Robolectric.buildActivity(AddChannalActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().get();
        XListView ways = add.findViewById(R.id.lv_cha_manager);
        // Item 1 of the ways list is adding by hand.
        shadowOf(ways).performItemClick(1);
        AddChannalByHandActivity hand = Robolectric.buildActivity(AddChannalByHandActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        ((EditText) hand.findViewById(R.id.edtIp)).setText("127.0.0.1");
        ((EditText) hand.findViewById(R.id.edtUserName)).setText("admin");
        // Only the IP and the user name are filled in. The save is accepted and closes both the
        // hand-add screen and the ways screen behind it.
        TestSupport.tap(hand.findViewById(R.id.iv_right_back));
        TestSupport.waitFor("the hand-add screen to close", () -> hand.isFinishing() && add.isFinishing());
        String connected = manager.getString(R.string.channel_status_connected);
        // The row is polled until it shows the new IP and the connected status, both of which come
        // after the recorder answers.
        TestSupport.waitFor("the new channel in the list", () -> "127.0.0.1".equals(rowText(list, 2, R.id.tv_dev_ip))
                && connected.equals(rowText(list, 2, R.id.tv_dev_status)));

        shadowOf(list).performItemClick(2); // a configured channel opens its editor
        ChannelEditActivity editor = Robolectric.buildActivity(ChannelEditActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().get();
        assertEquals("127.0.0.1", ((EditText) editor.findViewById(R.id.edtIp)).getText().toString());
        ((EditText) editor.findViewById(R.id.edtUserName)).setText("admin");
        ((EditText) editor.findViewById(R.id.edtSecurityCode)).setText("pass99");
        TestSupport.tap(editor.findViewById(R.id.iv_right_back));
        TestSupport.waitFor("the editor to close", editor::isFinishing);
        assertEquals(editor.getString(R.string.device_liveview_modify_success), ShadowToast.getTextOfLatestToast());
        // List position 2 corresponds to index 1 of manager.channels; the new password reaches it
        // only later, hence the wait.
        TestSupport.waitFor("the recorder's new password", () -> "pass99".equals(manager.channels.get(1).getPassword()));

        // The long-click listener is called directly, with position and id 2 and the row's current
        // view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2); // a long press deletes
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), manager.getString(R.string.common_ok));
        String disabled = manager.getString(R.string.channel_status_disabled);
        TestSupport.waitFor("the deleted channel", () -> disabled.equals(rowText(list, 2, R.id.tv_dev_status)));
        // The recorder's command log must contain a delete operation; the backslashes match quotes
        // escaped inside the recorded command text.
        assertTrue(nvr.commands().toString().contains("\\\"operate\\\":\\\"delete\\\""));
    }

    /** A recorder's "search the LAN" way lists the cameras that answer the search. */
    @Test
    public void lanSearchListsTheCamerasThatAnswer() {
        // Only this camera, with a LAN address, is on the device host, so it is the single result
        // expected.
        StandInDeviceHost.get().add("ZWYZ-000456-FGHIJ", "admin", "").setLanIp("127.0.0.1");
        AddChannalActivity ways = Robolectric.buildActivity(AddChannalActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), AddChannalActivity.class).putExtra("ch", "1").putExtra("did", NVR)).setup().get();
        // Item 3 of the ways list is the LAN search.
        shadowOf((XListView) ways.findViewById(R.id.lv_cha_manager)).performItemClick(3);
        DeviceLanSearchActivity search = Robolectric.buildActivity(DeviceLanSearchActivity.class,
                shadowOf(ways).getNextStartedActivity()).setup().get();
        ListView found = search.findViewById(R.id.lan_search_listview);
        TestSupport.waitFor("the camera in the search list", () -> found.getAdapter().getCount() == 1);
        // The first result row renders the camera's DID after a DID: prefix.
        assertEquals("DID:ZWYZ-000456-FGHIJ", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.tv_uid)).getText().toString());
    }

    static String rowText(XListView list, int row, int id) {
        android.view.View child = list.getChildAt(row);
        // getChildAt counts laid-out children, which match adapter positions only while the list
        // is not scrolled. A missing child gives null, so waitFor keeps polling instead of
        // failing.
        return child == null ? null : ((TextView) child.findViewById(id)).getText().toString();
    }

    /**
     * Taps save and expects exactly this toast with the screen still open, meaning the entry was
     * refused.
     */
    static void submit(AddChannalByHandActivity hand, int expectedToast) {
        TestSupport.tap(hand.findViewById(R.id.iv_right_back));
        assertEquals(hand.getString(expectedToast), ShadowToast.getTextOfLatestToast());
        assertTrue(!hand.isFinishing());
    }

    @Test
    public void addingAChannelByHandChecksTheFields() throws Exception {
        AddChannalActivity ways = Robolectric.buildActivity(AddChannalActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), AddChannalActivity.class).putExtra("ch", "1").putExtra("did", NVR)).setup().get();
        shadowOf((XListView) ways.findViewById(R.id.lv_cha_manager)).performItemClick(2); // scan a QR code
        Intent scan = shadowOf(ways).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is answered by hand with result code 200 and the scanned text, after which
        // the hand-add screen opens.
        shadowOf(ways).receiveResult(scan, 200, new Intent().putExtra("content", "ABC-DEF"));
        AddChannalByHandActivity hand = Robolectric.buildActivity(AddChannalByHandActivity.class,
                shadowOf(ways).getNextStartedActivity()).setup().get();
        EditText name = hand.findViewById(R.id.edtNickName), uid = hand.findViewById(R.id.edtUID);
        name.setText("");
        // The checks fail one at a time. An empty name is refused first; once a name is set, the
        // UID as the scan left it fails the DID check; then an empty UID is refused.
        submit(hand, R.string.device_add_device_name_empty_tip);
        name.setText("Door");
        submit(hand, R.string.chnnel_did_error);
        uid.setText("");
        submit(hand, R.string.device_add_did_empty_tip);
        uid.setText(NVR);
        ((EditText) hand.findViewById(R.id.edtUserName)).setText("admin");
        // Using the recorder's own DID as the channel UID gets a refusal of its own.
        submit(hand, R.string.not_support_addNativeDid);

        // Started with type NVR, the ways list's item 1 opens entry by IP, and its check rejects
        // 300 as an octet.
        AddChannalActivity recorder = Robolectric.buildActivity(AddChannalActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddChannalActivity.class).putExtra("ch", "1").putExtra("did", NVR).putExtra("type", "NVR")).setup().get();
        shadowOf((XListView) recorder.findViewById(R.id.lv_cha_manager)).performItemClick(1); // by hand: IP and port
        AddChannalByHandActivity byIp = Robolectric.buildActivity(AddChannalByHandActivity.class,
                shadowOf(recorder).getNextStartedActivity()).setup().get();
        ((EditText) byIp.findViewById(R.id.edtIp)).setText("300.1.2.3");
        submit(byIp, R.string.ip_error);
    }
}
