/*
 * Robolectric tests of the account screens against the local CloudServer: each test logs in
 * through TestSupport, moves between screens by tapping views, and checks toasts, started intents,
 * saved preferences and the password the server holds. setUp starts the cloud and grants
 * permissions before each test, and tearDown closes activities and clears the server, so no
 * account change or token carries over to the next test. The helpers build on each other:
 * openAccountPage leads to openChangePassword, and save fills that screen and returns the toast
 * that answers the tap.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.megvii.cubelive.activity.AboutActivity;
import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.ModifyPasswordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Change the password, log out, token refresh and forced re-login, update check. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The account every test logs in with; the assertions expect the server to hold "abc12345" for
     * it right after login.
     */
    static final String ME = "13800138005";

    @Before
    public void setUp() {
        TestSupport.startCloud();
        // Grants StartTest.PERMISSIONS to the app before any screen opens, so screens opened later
        // find them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
        // Clears the server's state so that a password changed or a clock advanced here does not
        // affect the next test.
        CloudServer.clear();
    }

    /** Logs in and taps the "My" tab of the main screen. */
    private static MainActivity openAccountPage() {
        MainActivity main = TestSupport.open(MainActivity.class, TestSupport.loginAs(ME, "abc12345"));
        TestSupport.tap(main.getWindow().getDecorView().findViewWithTag("tag_user"));
        // The account page appears only after the tab tap is handled, so the test polls until its
        // password row exists.
        TestSupport.waitFor("account page", () -> main.findViewById(R.id.rl_password_change) != null);
        return main;
    }

    private static ModifyPasswordActivity openChangePassword() {
        MainActivity main = openAccountPage();
        TestSupport.tap(main.findViewById(R.id.rl_password_change));
        // Under Robolectric the tap only records the Intent; the activity must be built from it
        // explicitly.
        Intent next = shadowOf(main).getNextStartedActivity();
        return TestSupport.open(ModifyPasswordActivity.class, next);
    }

    private static String save(Activity screen, String oldPwd, String newPwd) {
        ((EditText) screen.findViewById(R.id.et_oldpwd)).setText(oldPwd);
        ((EditText) screen.findViewById(R.id.et_newpwd)).setText(newPwd);
        // With the toast log reset, the wait below ends only on the toast answering this tap;
        // otherwise it would match an earlier toast at once, which matters when
        // changePasswordChecks calls save five times in a row.
        ShadowToast.reset();
        TestSupport.tap(screen.findViewById(R.id.tv_right_save));
        TestSupport.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changePassword() {
        ModifyPasswordActivity screen = openChangePassword();
        // A valid change must show the success toast, store the new password on the server and
        // move on to the login screen.
        assertEquals(screen.getString(R.string.my_modify_pwd_success), save(screen, "abc12345", "xyz98765"));
        assertEquals("xyz98765", CloudServer.password(ME));
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void changePasswordChecks() {
        ModifyPasswordActivity screen = openChangePassword();
        // Each invalid input gets its own toast: empty old password, empty new password,
        // "98765432" refused by the format rule, a new password equal to the old one, and a wrong
        // old password refused by the server; the last check shows that none of them changed the
        // stored password.
        assertEquals(screen.getString(R.string.str99), save(screen, "", "xyz98765"));
        assertEquals(screen.getString(R.string.str100), save(screen, "abc12345", ""));
        assertEquals(screen.getString(R.string.my_modify_pwd_new_format_err), save(screen, "abc12345", "98765432"));
        assertEquals(screen.getString(R.string.my_modify_pwd_duplicate), save(screen, "abc12345", "abc12345"));
        assertEquals(screen.getString(R.string.my_modify_pwd_modifypwd_err_data_2), save(screen, "wrong123", "xyz98765"));
        assertEquals("abc12345", CloudServer.password(ME));
    }

    @Test
    public void logoutReturnsToLoginWithoutAutomaticLogin() {
        MainActivity main = openAccountPage();
        TestSupport.tap(main.findViewById(R.id.btnAccountManager));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("dialog answer", () -> true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Logout must remove all three login keys from the preferences, not just reset their
        // values.
        assertFalse(prefs.contains("isLogin") || prefs.contains("account") || prefs.contains("password"));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertTrue(login.getBooleanExtra("logOut", false));
        // Drains the queue of started activities so the loop below sees only the starts that
        // follow opening the login screen.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts
        }
        Activity screen = TestSupport.open(LoginActivity.class, login);
        TestSupport.waitFor("no automatic login", () -> true);
        // No start may target MainActivity, which proves the login screen did not log in again on
        // its own.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void anAgedTokenIsRefreshedAndOneOlderThanFifteenDaysLogsOut() {
        ModifyPasswordActivity screen = openChangePassword();
        // the server has expired the token; the app sees it older than its lifetime and refreshes it first
        String before = MyApplication.token;
        // The server clock is moved past the token lifetime so the server rejects the current
        // token, and the app's tokenTime is moved back by the same span so the app also sees its
        // token as aged.
        CloudServer.advanceClock(CloudServer.TOKEN_LIFETIME_S + 1);
        MyApplication.tokenTime -= (CloudServer.TOKEN_LIFETIME_S + 1) * 1000L;
        // Getting the wrong-old-password toast shows the request reached the server with a fresh
        // token, and the token value must have changed.
        assertEquals(screen.getString(R.string.my_modify_pwd_modifypwd_err_data_2), save(screen, "wrong123", "xyz98765"));
        assertNotEquals(before, MyApplication.token);

        // after 15 days the session ends: the app clears the login and returns to the login screen
        MyApplication.tokenTime -= 16L * 24 * 3600 * 1000;
        ((EditText) screen.findViewById(R.id.et_oldpwd)).setText("abc12345");
        // With tokenTime now more than 15 days old, this save ends the session instead: the login
        // screen starts with logOut set, isLogin is gone, and the password stays unchanged.
        TestSupport.tap(screen.findViewById(R.id.tv_right_save));
        // A one-element array lets the lambda store the Intent it finds, since a lambda can
        // capture only effectively final locals.
        Intent[] next = new Intent[1];
        TestSupport.waitFor("login screen", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertTrue(next[0].getBooleanExtra("logOut", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).contains("isLogin"));
        assertEquals("abc12345", CloudServer.password(ME));
    }

    @Test
    public void aboutChecksForAnUpdate() {
        MainActivity main = openAccountPage();
        TestSupport.tap(main.findViewById(R.id.ll_system_set));
        TestSupport.waitFor("settings page", () -> main.findViewById(R.id.rl_about) != null);
        TestSupport.tap(main.findViewById(R.id.rl_about));
        Activity about = TestSupport.open(AboutActivity.class, shadowOf(main).getNextStartedActivity());
        ShadowToast.reset();
        TestSupport.tap(about.findViewById(R.id.ll_check_update));
        TestSupport.waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null);
        // The update answer from the server set up by startCloud must produce the latest-version
        // toast.
        assertEquals(about.getString(R.string.strToastYourAreTheLatestVersion), ShadowToast.getTextOfLatestToast());
    }
}
