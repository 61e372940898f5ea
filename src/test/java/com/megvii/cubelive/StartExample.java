/*
 * Walks the app's start the way a user would and prints what each screen shows, instead of
 * asserting. It grants the permissions, builds SplashActivity, taps agree in its consent dialog
 * and runs the main looper so the splash starts LoginActivity. It then logs in against the local
 * CloudServer and builds MainActivity from the intent the login screen starts. Each screen is
 * built by hand from the intent Robolectric recorded. It reuses StartTest's permission list and
 * dialog click, and TestSupport's cloud start, login typing and waiting.
 */
package com.megvii.cubelive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The app's start under Robolectric, its host: `mvn -B -ntp test -Dtest=StartExample` (see README).
 * It does what the phone and its user would do — grants the permissions, accepts the consent dialog —
 * and prints what each screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Prints a heading, then every visible field and text under root in depth-first order.
     */
    static void print(String title, View root) {
        System.out.println("=== " + title + " ===");
        walk(root);
    }

    static void walk(View v) {
        // Returning here also skips all children, so a hidden container hides its whole subtree,
        // and INVISIBLE views are skipped as well as GONE ones.
        if (v.getVisibility() != View.VISIBLE) return;
        // EditText is tested before TextView because it is a TextView subclass; otherwise a field
        // would print as plain text, and an empty one not at all.
        if (v instanceof EditText) {
            System.out.println("  [field] " + ((EditText) v).getHint() + ": " + ((EditText) v).getText());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Only clickable text views get the button label; text views with empty text print
            // nothing.
            System.out.println((v.isClickable() ? "  [button] " : "  ") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i));
        }
    }

    @Test
    public void start() {
        // Granted before the splash is built; without them the splash asks for permissions, as
        // StartTest's cancel test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The consent dialog is the latest one shown during the splash's setup.
        Dialog consent = ShadowDialog.getLatestDialog();
        print("SplashActivity: consent dialog", consent.getWindow().getDecorView());

        System.out.println("> tap '" + splash.getString(R.string.common_agree) + "'");
        StartTest.clickInDialog(consent, splash.getString(R.string.common_agree));
        // Runs 600 ms of looper time so the splash's delayed start of the next screen happens
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("> the splash opens " + next.getComponent().getShortClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        print("LoginActivity", login.getWindow().getDecorView());

        // the cloud server stand-in, with an account made there, answers the login
        TestSupport.startCloud();
        standin.cloud.CloudServer.addUser("13800138000", "abc12345");
        System.out.println("> type 13800138000 / abc12345, tap '" + login.getString(R.string.account_login) + "'");
        TestSupport.typeLogin(login, "13800138000", "abc12345");
        Intent[] main = new Intent[1];
        // The one-element array lets the lambda store the intent it polls for; waitFor keeps the
        // looper running while the login request runs on its own thread.
        TestSupport.waitFor("login", () -> (main[0] = shadowOf(login).getNextStartedActivity()) != null);
        System.out.println("> the login screen opens " + main[0].getComponent().getShortClassName());
        Activity home = Robolectric.buildActivity(com.megvii.cubelive.activity.MainActivity.class, main[0]).setup().get();
        // The condition holds at once, so no 100 ms steps run; only the final idle runs what
        // MainActivity's setup posted.
        TestSupport.waitFor("device list", () -> true);
        print("MainActivity", home.findViewById(R.id.main_frag_container));
    }
}
