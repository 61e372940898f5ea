/*
 * Checks the alarm push switch on a device's edit page. The test starts the cloud, registers a
 * camera, creates a cloud user bound to it and logs in through MainActivity. It waits until FList
 * holds that one device online, then opens DevicevEditActivity for position 0. Each tap on the
 * switch is confirmed through a per-device flag in UserPreferences and through the subscriptions
 * the cloud holds for the stored push token.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.megvii.cubelive.activity.DevicevEditActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.view.SwitchView;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** Alarm push on and off for one device. */
@RunWith(RobolectricTestRunner.class)
public class DevicePushTest {
    static final String DID = "NGLA-000123-ABCDE";

    @Before
    public void setUp() throws Exception {
        TestSupport.startCloud();
        AlarmMessageTest.reset(); // a new process: the push manager starts afresh
    }

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    @Test
    public void pushSwitchSubscribesTheDevice() {
        StandInDeviceHost.get().add(DID, "admin", "123456");
        CloudServer.addUser("13800138001", "abc12345");
        CloudServer.bindDevice("13800138001", DID, "admin", "123456", "Gate");
        // loginAs supplies the intent that signs in; MainActivity then loads the bound device into
        // FList.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAs("13800138001", "abc12345")).setup().get();
        // The edit page reads FList entry 0, so the device must be listed and online first.
        TestSupport.waitFor("device online", () -> FList.getInstance().size() == 1 && FList.getInstance().get(0).isOnline());
        Intent edit = new Intent(main, DevicevEditActivity.class).putExtra("position", 0).putExtra("channel_count", 1)
                .putExtra("channel_connected", 1).putExtra("mList_count", 1);
        DevicevEditActivity device = Robolectric.buildActivity(DevicevEditActivity.class, edit).setup().get();
        SwitchView push = device.findViewById(R.id.sw_push);
        // The push row is visible and the switch starts off, so the first tap subscribes.
        assertTrue(device.findViewById(R.id.ll_push).isShown() && !push.isOpened());

        TestSupport.tap(push);
        // The flag key is the device id followed by a fixed suffix; it turns true once subscribing
        // has finished.
        TestSupport.waitFor("subscribed", () -> UserPreferences.getInstance().getBoolean(DID + "str_data_dev_push_info:"));
        // The token is read after subscribing and reused below to check that unsubscribing removes
        // the same subscription.
        String token = UserPreferences.getInstance().getScopedString(DID + "str_data_dev_push_token:");
        assertTrue(push.isOpened());
        // Exactly one cloud subscription exists for this token.
        assertEquals(1, CloudServer.subscriptions(token).size());

        TestSupport.tap(push);
        // The second tap unsubscribes, and the flag goes back to false.
        TestSupport.waitFor("unsubscribed", () -> !UserPreferences.getInstance().getBoolean(DID + "str_data_dev_push_info:"));
        // The cloud subscription list for the token is empty and the switch shows off.
        assertTrue(CloudServer.subscriptions(token).isEmpty() && !push.isOpened());
    }
}
