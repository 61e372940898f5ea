/*
 * Drives MainActivity's bottom tabs, side menu and back key, and checks currentPage and the
 * fragment each page index holds. A second test starts LoginActivity while connected to a device
 * hotspot with no saved account. That test registers a device on the hotspot, sets the Wi-Fi SSID
 * before the login screen is built, and waits for the camera to appear in the local device table.
 * tearDown clears the registered devices after each test.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.db.DatabaseHelper;
import com.megvii.cubelive.fragment.AccountManagerFragment;
import com.megvii.cubelive.fragment.DeviceFragment;
import com.megvii.cubelive.fragment.IntellectModeFragment;
import com.megvii.cubelive.fragment.SettingFragment;
import com.p2p.pppp_api.StandInDeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;


/** Tabs, side menu and back on the main screen, and a device hotspot without an account. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    static void tab(MainActivity main, int title) {
        // The label is found by its text, and its parent, the tab item, takes the tap.
        TestSupport.tap((android.view.View) StartTest.findByText(main.bottomTabLayout, main.getString(title)).getParent());
    }

    @Test
    public void tabsSideMenuAndBackSwitchThePages() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        Intent intent = TestSupport.loginAs("13800138000", "abc12345");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // After login, page index 1 holds the device page.
        assertTrue(main.findFragmentByIndex(1) instanceof DeviceFragment);

        tab(main, R.string.intellect);
        // The intellect tab is page 5, not its position in the tab bar.
        assertEquals(5, main.currentPage);
        assertTrue(main.findFragmentByIndex(5) instanceof IntellectModeFragment);
        tab(main, R.string.my);
        assertTrue(main.findFragmentByIndex(0) instanceof AccountManagerFragment);
        tab(main, R.string.device);
        assertEquals(1, main.currentPage);
        // Returning to the device tab shows the existing page-1 fragment again.
        assertTrue(main.findFragmentByIndex(1).isVisible());

        SlidingMenu menu = main.getSlidingMenu();
        TestSupport.tap(main.findViewById(R.id.iv_left_back));
        assertTrue(menu.isMenuShowing());
        ListView rows = main.findViewById(R.id.listview_left_menu);
        TestSupport.tap(new android.view.View(main)); // the menu's click throttle
        // Child 6 of the laid-out list is the settings row; its position and id are both 6.
        rows.performItemClick(rows.getChildAt(6), 6, 6);
        // The page switch happens after the tap returns, so the test polls for it.
        TestSupport.waitFor("settings page", () -> main.findFragmentByIndex(6) instanceof SettingFragment);
        assertFalse(menu.isMenuShowing());

        // The first back key leaves the settings page for page 0. A second back key on page 0
        // opens a dialog with a cancel button.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, main.currentPage);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(StartTest.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.common_cancel)));
    }

    @Test
    public void onADeviceHotspotTheAppOpensWithoutAnAccountAndFindsTheCamera() {
        // The device has an empty password and a LAN address for the app to find.
        StandInDeviceHost.get().add("ZWYZ-000123-ABCDE", "admin", "").setLanIp("192.168.1.20");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID must be in place before LoginActivity is built, because the test expects the
        // activity to act on it during setup.
        shadowOf(wifi).setSSID("ZWAP_0123");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // MainActivity is started straight away, with no login.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default here is true, so the assertion passes only if isLogin was stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("isLogin", true));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.waitFor("hotspot camera stored", () -> {
            // Reads the first row's dev_uid from the device table; the cursor is closed before the
            // result is returned.
            Cursor c = new DatabaseHelper(login).openDatabase().query("device", new String[]{"dev_uid"}, null, null, null, null, null);
            boolean found = c.moveToFirst() && "ZWYZ-000123-ABCDE".equals(c.getString(0));
            c.close();
            return found;
        });
        long end = System.currentTimeMillis() + 3000; // the guest stays on the device page
        // Polling for three seconds of real time keeps the app running, so a delayed redirect to
        // the login would happen before the checks below.
        TestSupport.waitFor("three seconds", () -> System.currentTimeMillis() > end);
        assertFalse("the guest was sent to the login", main.isFinishing());
        assertEquals(1, main.currentPage);
    }
}
