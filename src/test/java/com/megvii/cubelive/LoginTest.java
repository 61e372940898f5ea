/*
 * Checks login against the CloudServer started for each test. A good login stores the isLogin
 * flag, the account, the password and a token, and a later LoginActivity then starts MainActivity
 * with no input. Bad field input and server refusals each show their toast and start nothing.
 * tearDown closes activities and clears the server, so no test sees another's users or screens.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.AccountStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Log in by hand and automatically with the saved credentials. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestSupport.startCloud();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
        // Removes the users added during the test, so the next test starts with an empty server.
        CloudServer.clear();
    }

    @Test
    public void loginOpensMainAndTheNextStartLogsInAutomatically() {
        // loginAs returns the intent that the login screen started after a successful login.
        Intent main = TestSupport.loginAs("13800138000", "abc12345");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("isLogin", false));
        assertEquals("13800138000", AccountStore.getAccount());
        assertEquals("abc12345", AccountStore.getPassword());
        // A non-empty token shows that the server's answer was stored in the application.
        assertTrue(MyApplication.token.length() > 0);

        // the next start finds the saved credentials and logs in by itself
        final Activity again = TestSupport.open(LoginActivity.class, null);
        // The one-element array lets the lambda keep the intent it polls for, because a captured
        // local must be effectively final.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment keeps the first
        // non-null one for the assertion below.
        TestSupport.waitFor("automatic login", () -> (next[0] = shadowOf(again).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void loginChecksItsFieldsAndTheServerAnswer() {
        CloudServer.addUser("user@example.com", "abc12345");
        Activity login = TestSupport.open(LoginActivity.class, null);
        // Each row holds an account, a password and the expected toast. The last password has 21
        // characters (10 letters and 11 digits), which gives the too-long tip.
        String[][] cases = {
                {"", "abc12345", login.getString(R.string.account_login_account_empty_tip)},
                {"12ab", "abc12345", login.getString(R.string.account_login_account_format_tip)},
                {"user@example.com", "", login.getString(R.string.account_login_pwd_empty_tip)},
                {"user@example.com", "abcdefghij12345678901", login.getString(R.string.account_login_pwd_too_long)},
        };
        for (String[] c : cases) {
            TestSupport.typeLogin(login, c[0], c[1]);
            TestSupport.waitFor("toast", () -> true);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // a wrong password and an unknown account get the server's refusal
        for (String account : new String[]{"user@example.com", "13900139000"}) {
            // The field checks above left a toast behind, and without this reset the wait would
            // pass at once.
            ShadowToast.reset();
            TestSupport.typeLogin(login, account, "wrong1234");
            TestSupport.waitFor("login refused", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(login.getString(R.string.account_loginVerify_err_data_2), ShadowToast.getTextOfLatestToast());
        }
        // Neither bad input nor a refusal started MainActivity, and the login flag stays unset.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("isLogin", false));
    }
}
