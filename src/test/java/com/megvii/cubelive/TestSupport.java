package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.SplashActivity;
import com.megvii.cubelive.fragment.DeviceFragment;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.global.FList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;

/**
 * Helpers shared by the tests.
 * <ul>
 * <li>{@link #startCloud()} in {@code @Before}: starts the cloud stand-in {@link CloudServer} on the
 * port of the system property cloud.base.url (Surefire sets it); calling it again does nothing. Put
 * {@link #clearStandIns()} in {@code @After}. On the server: {@code CloudServer.addUser},
 * {@code lastCode(phoneOrEmail)}, {@code lastMessage}, {@code deviceDids(account)},
 * {@code advanceClock(s)} (tokens live 1800 s), {@code setAppVersion}.</li>
 * <li>{@link #waitFor}: HTTP calls run on real threads; this runs the main looper (100 ms of
 * Robolectric time a step) until the condition holds, or fails after 10 s.</li>
 * <li>{@link #open} / {@link #closeActivities}: open activities and destroy them all in {@code @After}, so
 * their timers stop (a timer left running posts into the next test).</li>
 * <li>{@link #tap}: clicks a view after 510 ms, as ClickThrottle drops taps closer than 500 ms.</li>
 * <li>{@link #passSplash}: the app's start up to the login screen (the splash marks the process as
 * started; screens opened without it restart the app from the splash).</li>
 * <li>{@link #loginAs}: makes the account on the server when new, types it into the real
 * LoginActivity, taps Login and returns the MainActivity intent the app starts
 * ({@code Robolectric.buildActivity(MainActivity.class, intent).setup()}).</li>
 * </ul>
 */
public final class TestSupport {
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private TestSupport() {
    }

    /** Empties the cloud and device stand-ins and the app's device lists; for {@code @After}. */
    public static void clearStandIns() {
        CloudServer.clear();
        StandInDeviceHost.get().clear();
        FList.getInstance().clear();
        DeviceFragment.cloudDeviceList.clear();
    }

    public static void startCloud() {
        try {
            CloudServer.start(URI.create(System.getProperty("cloud.base.url")).getPort());
        } catch (Exception e) {
            throw new IllegalStateException("cloud stand-in did not start", e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view after the half second the app's ClickThrottle (real time) lets pass between taps. */
    public static void tap(View view) {
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types account and password into the activity's login fields and taps Login. */
    public static void typeLogin(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.et_login)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        tap(login.findViewById(R.id.btn_login));
    }

    /** The app's start: permissions granted and consent given earlier, the splash opens the login screen. */
    public static Intent passSplash() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("bool_is_show_privacy", true).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Creates, starts and resumes an activity like Robolectric.buildActivity(..).setup(), and keeps it for {@link #closeActivities}. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = (intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent)).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /** Destroys what {@link #open} opened (their timers stop posting into the next test); for {@code @After}. */
    public static void closeActivities() {
        for (ActivityController<?> c : OPENED) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app
            }
        }
        OPENED.clear();
    }

    /** Logs in through the real LoginActivity; returns the intent of the MainActivity it opens. */
    public static Intent loginAs(String account, String password) {
        startCloud();
        passSplash();
        if (CloudServer.password(account) == null) {
            CloudServer.addUser(account, password);
        }
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(login, account, password);
        final Intent[] next = new Intent[1];
        waitFor("MainActivity after login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
