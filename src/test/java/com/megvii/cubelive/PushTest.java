/*
 * Robolectric tests of alarm push handling. Each test starts the app with push through
 * AlarmMessageTest.startWithPush and delivers an alarm through DPS_API to the phone's token. It
 * then checks the notification that appears, the row stored in PushInfoDb, and the screens a
 * tapped notification leads to. AlarmMessageTest.reset runs before each test and cleanUp after it,
 * so stored alarms and started services do not carry into the next test. The subscription test
 * reads the token itself before the app starts, so that it can register that token with
 * CloudServer ahead of the login.
 */
package com.megvii.cubelive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;

import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.SplashActivity;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.push.db.PushInfoDb;
import com.megvii.cubelive.util.push.CustomService;
import com.ndt.ppcs_api.NDT_API;
import com.torbemex.ppcs_api.DPS_API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.cloud.CloudServer;

/** Alarm pushes reach the phone, show a notification that opens the app, and subscriptions follow the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        AlarmMessageTest.reset();
    }

    @After
    public void tearDown() throws Exception {
        AlarmMessageTest.cleanUp();
    }

    /** The alarm notification (not the push service's own foreground one). */
    static Notification waitForNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array, because the lambda given to waitFor can only capture effectively
        // final locals; the loop stores the match in it.
        Notification[] alarm = new Notification[1];
        TestSupport.waitFor("notification", () -> {
            // Every poll rescans all posted notifications. Only one whose content intent carries
            // the "bool_isgotomessage" extra counts, which leaves out the push service's
            // foreground notification. If several match, the last one in the list is kept.
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (n.contentIntent != null
                        && shadowOf(n.contentIntent).getSavedIntent().hasExtra("bool_isgotomessage")) alarm[0] = n;
            }
            return alarm[0] != null;
        });
        return alarm[0];
    }

    /** An alarm received in the background wakes the receiving service and shows a notification. */
    @Test
    public void anAlarmInTheBackgroundShowsANotification() throws Exception {
        AlarmMessageTest.startWithPush("13900139000");
        // The alarm is built for the "Gate" device with the values 12 and 60_000. The expected
        // text below is the device name followed by the testing-type string, which is what this
        // alarm must produce.
        DPS_API.deliverToToken(AlarmMessageTest.token(), AlarmMessageTest.alarm(AlarmMessageTest.DID, 12, 60_000));
        Notification n = waitForNotification();
        assertEquals("Gate " + RuntimeEnvironment.getApplication().getString(R.string.intellect_alarm_msg_type_testing),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The wait requires exactly one stored row, so an alarm stored twice keeps it waiting.
        TestSupport.waitFor("stored", () -> PushInfoDb.queryAllPushInfos().size() == 1);

        // the push service asked for the receiving service by the action the app declares
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Resolving the started intent through the package manager shows that it matches a service
        // the app declares, not merely that a class name was put in it.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(started, 0);
        assertEquals(CustomService.class.getName(), resolved.serviceInfo.name);
    }

    /** Tapping the notification starts the app, logs in and opens the message list on that alarm. */
    @Test
    public void theNotificationOpensTheAppOnTheMessageList() throws Exception {
        AlarmMessageTest.startWithPush("13900139001");
        // Built with 21 instead of 12, so the list row checked below must show the man-in-warn
        // type text.
        DPS_API.deliverToToken(AlarmMessageTest.token(), AlarmMessageTest.alarm(AlarmMessageTest.DID, 21, 60_000));
        // The saved intent is what tapping would launch. It must target SplashActivity, so the tap
        // goes through the normal start path.
        Intent tap = shadowOf(waitForNotification().contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        // Marks the privacy prompt as already shown, so the splash screen moves on instead of
        // stopping there. commit writes synchronously, before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("bool_is_show_privacy", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // Advances the main looper's clock by 600 ms so the splash screen's delayed hand-off runs;
        // the next started activity must then be LoginActivity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity auto = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Intent[] next = new Intent[1];
        // Each poll takes the next started activity, and the wait also requires it to be
        // MainActivity. An intent to any other screen is consumed and the polling goes on.
        TestSupport.waitFor("automatic login", () -> (next[0] = shadowOf(auto).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // The alarm tap must land on page 11, whose message list is checked next; the home
        // notification below leads to page 1 instead.
        assertEquals(11, main.currentPage);
        TestSupport.waitFor("message list", () -> AlarmMessageTest.rows(main) == 1);
        assertNotNull(StartTest.findByText(main.findViewById(R.id.rv_msg_list),
                main.getString(R.string.intellect_alarm_msg_type_man_in_warn)));
        // On this page the bottom navigation bar must be hidden.
        assertEquals(View.GONE, main.findViewById(R.id.main_btm_layout).getVisibility());

        // the push service's own (foreground) notification opens the device list
        Intent home = null;
        // Walks every service controller that AlarmMessageTest kept. The last one with a
        // foreground notification that has a content intent supplies home.
        for (org.robolectric.android.controller.ServiceController<?> s : AlarmMessageTest.services) {
            Notification n = shadowOf(s.get()).getLastForegroundNotification();
            if (n != null && n.contentIntent != null) home = shadowOf(n.contentIntent).getSavedIntent();
        }
        assertTrue(home.getBooleanExtra("bool_isgotohome", false));
        MainActivity fromHome = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals(1, fromHome.currentPage);
    }

    /** A device the server keeps subscribed for this phone is subscribed again, and its alarms arrive. */
    @Test
    public void aSubscriptionKeptOnTheServerIsRestored() throws Exception {
        String did = "ZWYZ-000456-PUSHA";
        byte[] buf = new byte[64];
        // Initializes DPS only long enough to read the token this phone will get, then
        // deinitializes it, so the app's own start initializes it again.
        DPS_API.DPS_Initialize("127.0.0.1", 0, "", 0);
        DPS_API.DPS_TokenAcquire(buf, buf.length);
        DPS_API.DPS_DeInitialize();
        // trim also strips the trailing zero chars of the 64-byte buffer, since String.trim
        // removes every char at or below a space from both ends.
        String token = new String(buf).trim();
        TestSupport.startCloud();
        CloudServer.addUser("13900139002", "abc12345");
        // The server now holds a subscription of this token to the bound device before the app
        // logs in.
        CloudServer.subscribe(token, CloudServer.bindDevice("13900139002", did, "admin", "pwd1", "Gate"));

        AlarmMessageTest.startWithPush("13900139002", did);
        // The app must get the same token read above; otherwise the server-side subscription would
        // not belong to this phone.
        assertEquals(token, AlarmMessageTest.token());
        // Both the push server's subscriber list and the per-device preference key did +
        // "str_data_dev_push_info:" must show the subscription.
        TestSupport.waitFor("subscribed again", () -> NDT_API.subscribers(did).contains(token)
                && UserPreferences.getInstance().getBoolean(did + "str_data_dev_push_info:"));
        assertEquals(1, DPS_API.deliver(did, AlarmMessageTest.alarm(did, 12, 60_000)));
        TestSupport.waitFor("stored", () -> PushInfoDb.queryAllPushInfos().size() == 1);

        // the push server loses the subscription: the 30-minute check restores it
        NDT_API.NDT_PPCS_Initialize("", 0, null, null);
        byte[] cmd = ("ACT=UnSubscribe&DID=" + did + "&INFO=" + token + "&").getBytes();
        int handle = NDT_API.NDT_PPCS_SendTo("LOCAL-000001-SUBSV", cmd, cmd.length, 0);
        // Waits up to 1000 for the reply, so the unsubscribe has been handled before the
        // assertion; the reply bytes are ignored.
        NDT_API.NDT_PPCS_RecvFrom(handle, new byte[256], new int[]{256}, 1000);
        NDT_API.NDT_PPCS_CloseHandle(handle);
        assertFalse(NDT_API.subscribers(did).contains(token));
        // Advancing the main looper by 30 minutes runs the app's periodic check, which must
        // subscribe the token again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        TestSupport.waitFor("subscribed by the timer", () -> NDT_API.subscribers(did).contains(token));
    }
}
