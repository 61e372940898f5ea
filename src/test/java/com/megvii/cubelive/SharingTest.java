/*
 * Robolectric tests of device sharing against CloudServer: sharing a device with another account,
 * editing and cancelling that share, accepting and deleting shares received, and checks on the
 * visitor field. openSharing logs in, waits for the device list and the pending-share badge on the
 * account page, then opens DeviceSharingActivity. Every next screen is built from the intent the
 * previous one started, and results are handed back with receiveResult. startCloud runs before
 * each test and clearStandIns after it.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.megvii.cubelive.activity.DeviceSharingActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.MyDevShareAddActivity;
import com.megvii.cubelive.activity.MyDevShareDetailActivity;
import com.megvii.cubelive.activity.MyDevShareEditActivity;
import com.megvii.cubelive.activity.MyDevShareListActivity;
import com.megvii.cubelive.activity.MyFriendActivity;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Sharing a device with another account, and devices shared to me. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Accounts and the device id shared by the tests; every account logs in with "abc12345".
     */
    static final String OWNER = "13800138001";
    static final String FRIEND = "13800138002";
    static final String DID = "ZWYZ-000123-ABCDE";
    /**
     * Set by openSharing; acceptAndDeleteDevicesSharedToMe later uses it to switch back to the
     * device list.
     */
    MainActivity main;

    @Before
    public void setUp() {
        TestSupport.startCloud();
    }

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    /** Logs in, opens the account page and, once its pending-share count shows as given, its "Device sharing" row. */
    DeviceSharingActivity openSharing(String account, String pending) {
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAs(account, "abc12345")).setup().get();
        // Waits until FList holds at least one device before the account page is opened, so every
        // account that logs in here needs a bound device.
        TestSupport.waitFor("device list", () -> FList.getInstance().size() > 0);
        main.switchPage(0);
        TestSupport.waitFor("account page", () -> main.findViewById(R.id.ll_device_sharing) != null);
        TextView count = main.findViewById(R.id.tv_my_share_count);
        // With pending null, the count badge must be hidden. Otherwise it must be visible and show
        // exactly the given text.
        TestSupport.waitFor("pending count", () -> pending == null ? count.getVisibility() == View.GONE
                : count.getVisibility() == View.VISIBLE && pending.equals(count.getText().toString()));
        TestSupport.tap(main.findViewById(R.id.ll_device_sharing));
        Intent sharing = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceSharingActivity.class, sharing).setup().get();
    }

    @Test
    public void shareMyDeviceWithAFriend() {
        CloudServer.addUser(FRIEND, "abc12345");
        // The owner's only device, so the list below must show a single row.
        CloudServer.bindSharedDevice(OWNER, DID, "admin", "123456", "Gate");
        DeviceSharingActivity sharing = openSharing(OWNER, null);
        RecyclerView devices = sharing.findViewById(R.id.rv_mydevice_list);
        TestSupport.waitFor("my devices", () -> devices.getChildCount() == 1);
        devices.getChildAt(0).performClick();
        MyDevShareListActivity list = Robolectric.buildActivity(MyDevShareListActivity.class,
                shadowOf(sharing).getNextStartedActivity()).setup().get();
        TestSupport.tap(list.findViewById(R.id.ll_share_add));
        MyDevShareAddActivity add = Robolectric.buildActivity(MyDevShareAddActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.et_share_visitor)).setText(FRIEND);
        TestSupport.tap(add.findViewById(R.id.tv_right_save));
        // The add screen finishes once the share is accepted; the success toast is then checked.
        TestSupport.waitFor("share added", add::isFinishing);
        assertEquals(add.getString(R.string.my_device_share_success), ShadowToast.getTextOfLatestToast());
        TestSupport.tap(list.findViewById(R.id.ll_share_add)); // a second share offers the recent visitor
        MyDevShareAddActivity again = Robolectric.buildActivity(MyDevShareAddActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.tap(again.findViewById(R.id.img_my_share_friend));
        // The friend icon must start MyFriendActivity, whose list offers the visitor shared with
        // before.
        Intent pick = shadowOf(again).getNextStartedActivity();
        MyFriendActivity friends = Robolectric.buildActivity(MyFriendActivity.class, pick).setup().get();
        RecyclerView recent = friends.findViewById(R.id.rv_share_myfriend_list);
        TestSupport.waitFor("recent visitors", () -> recent.getChildCount() == 1);
        recent.getChildAt(0).performClick();
        // Returns the friend screen's result to the add screen by hand, because under Robolectric
        // a started activity's result reaches its caller only through receiveResult.
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, shadowOf(friends).getResultIntent());
        assertEquals(FRIEND, ((EditText) again.findViewById(R.id.et_share_visitor)).getText().toString());
        again.finish();

        RecyclerView users = list.findViewById(R.id.rv_dev_share_list);
        // onResume is called directly to reload the list. The wait requires the loading view to be
        // gone and exactly one row.
        list.onResume();
        View loading = list.findViewById(R.id.list_loading);
        TestSupport.waitFor("share list", () -> loading.getVisibility() == View.GONE && users.getChildCount() == 1);
        assertEquals(FRIEND, ((TextView) users.getChildAt(0).findViewById(R.id.tv_share_user_name)).getText().toString());

        // The tap goes to the row view that holds the user name, which opens the share detail.
        TestSupport.tap((View) users.getChildAt(0).findViewById(R.id.tv_share_user_name).getParent());
        MyDevShareDetailActivity detail = Robolectric.buildActivity(MyDevShareDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.tap(detail.findViewById(R.id.ll_share_edit));
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        MyDevShareEditActivity edit = Robolectric.buildActivity(MyDevShareEditActivity.class, editIntent).setup().get();
        RecyclerView more = edit.findViewById(R.id.rv_choose_permission_list);
        more.getChildAt(0).performClick(); // PTZ control
        TestSupport.tap(edit.findViewById(R.id.tv_right_save));
        TestSupport.waitFor("permissions saved", edit::isFinishing);
        // The edit screen's result is handed to the detail screen, which must then list 4 granted
        // permissions.
        shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        RecyclerView granted = detail.findViewById(R.id.rv_has_permission_list);
        TestSupport.waitFor("4 permissions", () -> granted.getAdapter().getItemCount() == 4);

        TestSupport.tap(detail.findViewById(R.id.ll_share_cancel));
        // Confirms the cancel dialog with its OK button; the detail screen then finishes.
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), detail.getString(R.string.common_ok));
        TestSupport.waitFor("share cancelled", detail::isFinishing);
        list.onResume();
        // After reloading, the share list must be empty.
        TestSupport.waitFor("empty share list", () -> loading.getVisibility() == View.GONE && users.getChildCount() == 0);
    }

    @Test
    public void acceptAndDeleteDevicesSharedToMe() {
        CloudServer.addUser(OWNER, "abc12345");
        CloudServer.addUser(FRIEND, "abc12345");
        CloudServer.bindSharedDevice(OWNER, DID, "admin", "123456", "Gate");
        CloudServer.bindSharedDevice(OWNER, "ZWYZ-000124-ABCDE", "admin", "123456", "Yard");
        // The friend gets a device of their own, so the wait for the device list in openSharing
        // ends.
        CloudServer.bindSharedDevice(FRIEND, "ZWYZ-000125-ABCDE", "admin", "123456", "Home");
        CloudServer.shareDevice(OWNER, DID, FRIEND);
        CloudServer.shareDevice(OWNER, "ZWYZ-000124-ABCDE", FRIEND);
        // The two shares above must show as a pending count of "2".
        DeviceSharingActivity sharing = openSharing(FRIEND, "2");
        assertEquals(View.VISIBLE, sharing.findViewById(R.id.tv_has_share).getVisibility());
        TestSupport.tap(sharing.findViewById(R.id.fl_share_mydevice_to));
        RecyclerView shared = sharing.findViewById(R.id.rv_share_to_mydevice_list);
        TestSupport.waitFor("shared to me", () -> shared.getChildCount() == 2);
        TextView confirm = shared.getChildAt(0).findViewById(R.id.tv_share_confirm);
        // The first received share must still be waiting to be accepted.
        assertEquals(sharing.getString(R.string.my_device_share_to_be_received), confirm.getText().toString());
        TestSupport.tap(confirm);
        // Tapping confirm must turn the label to the received text.
        TestSupport.waitFor("received", () -> sharing.getString(R.string.my_device_share_received).equals(
                ((TextView) shared.getChildAt(0).findViewById(R.id.tv_share_confirm)).getText().toString()));
        // Accepting binds the device to the friend's account on the server.
        assertTrue(CloudServer.deviceDids(FRIEND).contains(DID));
        main.switchPage(1); // back on the device list, it reloads
        // The reloaded device list must hold the device, marked as a guest device.
        TestSupport.waitFor("the device list shows it", () -> FList.getInstance().getDeviceInfoById(DID) != null
                && FList.getInstance().getDeviceInfoById(DID).isGuest());

        ((View) shared.getChildAt(1).findViewById(R.id.tv_share_dev_name).getParent().getParent()).performLongClick();
        // A long press on the second row opens a dialog; confirming it deletes that share record.
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), sharing.getString(R.string.common_ok));
        TestSupport.waitFor("record deleted", () -> shared.getChildCount() == 1);
        // With one share accepted and the other deleted, the has-share marker must be hidden.
        assertEquals(View.GONE, sharing.findViewById(R.id.tv_has_share).getVisibility());
    }

    @Test
    public void sharingChecksTheVisitor() {
        CloudServer.bindSharedDevice(OWNER, DID, "admin", "123456", "Gate");
        TestSupport.loginAs(OWNER, "abc12345");
        // The add screen is built directly with the device id in "str_data_did_info", without
        // going through the sharing pages.
        MyDevShareAddActivity add = Robolectric.buildActivity(MyDevShareAddActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyDevShareAddActivity.class).putExtra("str_data_did_info", DID)).setup().get();
        EditText visitor = add.findViewById(R.id.et_share_visitor);
        // Each case pairs a visitor with the toast expected: empty, not in account form, a number
        // with no account, and the owner's own account.
        String[][] cases = {{"", add.getString(R.string.my_device_share_user_empty_tip)},
                {"somebody", add.getString(R.string.account_login_account_format_tip)},
                {"13900000009", add.getString(R.string.my_device_share_toshare_err_data_2)},
                {OWNER, add.getString(R.string.my_device_share_toshare_err_data_3)}};
        for (String[] c : cases) {
            ShadowToast.reset();
            visitor.setText(c[0]);
            TestSupport.tap(add.findViewById(R.id.tv_right_save));
            // The input is part of the wait's label, so a timeout names the case that failed.
            TestSupport.waitFor("toast for '" + c[0] + "'", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // After every refusal the add screen must still be open.
        assertTrue(!add.isFinishing());
    }
}
