/*
 * Puts a camera on Wi-Fi through the real screens, then switches it to access-point mode. The test
 * registers a camera with StandInDeviceHost and binds it to an account on CloudServer, logs in
 * with TestSupport.loginAs and waits until the app lists that camera online as an AP device. It
 * then goes from DevicevEditActivity to NetWorkConfigActivity to WifiConfigResultActivity,
 * building each screen by hand from the intent the previous one started. The camera's stored
 * settings are checked at each step. setUp starts the cloud server and tearDown empties both
 * servers and the app's device lists, so no device carries over into another test.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.megvii.cubelive.activity.DevicevEditActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.NetWorkConfigActivity;
import com.megvii.cubelive.activity.WifiConfigResultActivity;
import com.p2p.pppp_api.StandInCamera;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Putting a camera on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigTest {
    /**
     * One ID for the camera host, the cloud binding and FList.setDBID, which all have to name the
     * same device.
     */
    static final String DID = "ZWYZ-000123-ABCDE";

    @Before
    public void setUp() {
        // loginAs starts the cloud again later; a repeated start does nothing.
        TestSupport.startCloud();
    }

    @After
    public void tearDown() {
        // Also clears the static DeviceFragment.cloudDeviceList and FList, which would otherwise
        // keep this test's camera.
        TestSupport.clearStandIns();
    }

    /**
     * Depth-first; the password dialog's field is found by type, not by id.
     */
    static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void cameraJoinsTheChosenWifi() {
        // The user and password given here are the ones bound on the cloud below, so the app can
        // reach the camera.
        StandInCamera camera = StandInDeviceHost.get().add(DID, "admin", "123456");
        // HomeNet has the higher of the two values, and it is the network expected after clicking
        // row 0.
        camera.addAccessPoint("HomeNet", "80").addAccessPoint("Cafe", "40");
        CloudServer.addUser("13800138001", "abc12345");
        // The returned cloud id is what the result page must store again, checked further down.
        int id = CloudServer.bindDevice("13800138001", DID, "admin", "123456", "Gate");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAs("13800138001", "abc12345")).setup().get();
        // Waits until the list holds exactly this camera, online and flagged as an AP device,
        // since the Wi-Fi row depends on that state.
        TestSupport.waitFor("hotspot camera online", () -> FList.getInstance().size() == 1 && FList.getInstance().get(0).isOnline()
                && FList.getInstance().get(0).isAPDevice);
        // Position 0 is the camera's index in FList; the counts describe its single connected
        // channel.
        Intent edit = new Intent(main, DevicevEditActivity.class).putExtra("position", 0).putExtra("channel_count", 1)
                .putExtra("channel_connected", 1).putExtra("mList_count", 1);
        DevicevEditActivity device = Robolectric.buildActivity(DevicevEditActivity.class, edit).setup().get();
        // Each tap first sleeps 510 ms of real time.
        TestSupport.tap(device.findViewById(R.id.tv_get_status));
        // The Wi-Fi row only shows once the status answer has arrived.
        TestSupport.waitFor("the Wi-Fi row", () -> device.findViewById(R.id.dev_wifi_config).isShown());
        TestSupport.tap(device.findViewById(R.id.dev_wifi_config));
        NetWorkConfigActivity config = Robolectric.buildActivity(NetWorkConfigActivity.class,
                shadowOf(device).getNextStartedActivity()).setup().get();
        ListView aps = config.findViewById(R.id.lv_wifi_info);
        // Two rows, one for each access point added to the camera.
        TestSupport.waitFor("access points", () -> aps.getAdapter().getCount() == 2);
        assertEquals(config.getString(R.string.wireless), ((TextView) config.findViewById(R.id.tv_network_type)).getText().toString());

        shadowOf(aps).performItemClick(0); // the strongest first
        Dialog password = ShadowDialog.getLatestDialog();
        // OK with the field still empty keeps the dialog open and shows a toast, so the same
        // dialog gets the password next.
        StartTest.clickInDialog(password, config.getString(R.string.common_ok));
        assertEquals(config.getString(R.string.wifi_input_password), ShadowToast.getTextOfLatestToast());
        firstEditText(password.getWindow().getDecorView()).setText("secret88");
        StartTest.clickInDialog(password, config.getString(R.string.common_ok));
        Intent[] next = new Intent[1];
        // The Wi-Fi settings reach the camera on another thread; the result page starting marks
        // that they were sent.
        TestSupport.waitFor("result page", () -> (next[0] = shadowOf(config).getNextStartedActivity()) != null);
        assertEquals("HomeNet", camera.get("wifi", "ssid"));

        // Zeroing the id first means the wait below only passes once the result page has stored
        // the id again.
        FList.getInstance().setDBID(DID, 0); // the result page posts the device to the cloud again and keeps its id
        WifiConfigResultActivity result = Robolectric.buildActivity(WifiConfigResultActivity.class, next[0]).setup().get();
        assertEquals(config.getString(R.string.set_wifi_success),
                ((TextView) result.findViewById(R.id.tv_setWifiResult)).getText().toString());
        TestSupport.waitFor("device posted to the cloud again", () -> FList.getInstance().get(0).getDBID() == id);
        TestSupport.tap(result.findViewById(R.id.btn_confirm));
        // Confirming closes both the result page and the network screen.
        assertTrue(result.isFinishing() && config.isFinishing());

        // The device screen is still open, so the Wi-Fi row can be tapped again.
        TestSupport.tap(device.findViewById(R.id.dev_wifi_config)); // or let the camera be its own access point
        NetWorkConfigActivity again = Robolectric.buildActivity(NetWorkConfigActivity.class,
                shadowOf(device).getNextStartedActivity()).setup().get();
        TestSupport.tap(again.findViewById(R.id.btn_setAPMode));
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), again.getString(R.string.common_ok));
        // next[0] is reused for the second result page.
        TestSupport.waitFor("AP result page", () -> (next[0] = shadowOf(again).getNextStartedActivity()) != null);
        // The camera now records AP mode in its netcardInfo settings.
        assertEquals("AP", camera.get("netcardInfo", "apMode"));
        WifiConfigResultActivity ap = Robolectric.buildActivity(WifiConfigResultActivity.class, next[0]).setup().get();
        assertEquals(again.getString(R.string.enter_ap_mode_successfully),
                ((TextView) ap.findViewById(R.id.tv_setWifiResult)).getText().toString());
    }
}
