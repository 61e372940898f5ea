/*
 * Three tests of the splash's start: consent with permissions granted leads to LoginActivity,
 * declining ends the splash with nothing started, and cancelling after denied permissions finishes
 * it. Consent is read back from the default shared preference bool_is_show_privacy, which the
 * tests also preset to skip the dialog. findByText and clickInDialog find a dialog button by its
 * exact text, click it and drain the main looper; StartExample, WifiConfigTest and TestSupport
 * reuse them together with PERMISSIONS.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start — consent, permissions, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The order matters: the cancel test passes grant results by position against this array.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Finds the view whose text is {@code text} in a view tree. */
    static View findByText(View v, String text) {
        // contentEquals compares characters, so styled CharSequence text matches too; the search
        // is depth-first and the first match in child order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void clickInDialog(Dialog dialog, String text) {
        View button = findByText(dialog.getWindow().getDecorView(), text);
        // Fails with the missing text named, instead of a NullPointerException on the click.
        assertNotNull("no button '" + text + "' in the dialog", button);
        button.performClick();
        // Runs what the click posted, so the dialog's handlers have finished before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentAndPermissionsOpenTheLoginScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The flag is asserted right after the click, before any delay, so agreeing stores it at
        // once.
        clickInDialog(ShadowDialog.getLatestDialog(), splash.getString(R.string.common_agree));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("bool_is_show_privacy", false));
        // Same 600 ms as StartExample; the next screen is only started after this delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has started the login screen.
        assertTrue(splash.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.btn_login));
    }

    @Test
    public void decliningTheConsentClosesTheSplash() {
        // No permissions granted and no stored consent, so the consent dialog shows during setup.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, including putting the old manager back, while
        // checkExit throws, so the splash's exit surfaces as the SecurityException caught below
        // instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            clickInDialog(ShadowDialog.getLatestDialog(), splash.getString(R.string.common_disagree));
        } catch (SecurityException expected) {
            // the splash ends the process after declining
        } finally {
            // Restored in finally so the exit trap does not reach later tests in the same JVM.
            System.setSecurityManager(before);
        }
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Declining leaves the consent flag false.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("bool_is_show_privacy", false));
    }

    @Test
    public void cancellingThePermissionDialogClosesTheSplash() {
        // Stored consent skips the dialog; with no permissions granted the splash asks for them
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("bool_is_show_privacy", true).commit();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertNotNull(shadowOf(splash).getLastRequestedPermission());
        // Taking this intent out of the queue lets the final assertNull see only what the splash
        // starts after cancelling.
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen

        // By position against PERMISSIONS: audio granted, both storage permissions denied, which
        // leads to the dialog whose cancel button is clicked next.
        splash.onRequestPermissionsResult(1005, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        clickInDialog(ShadowDialog.getLatestDialog(), splash.getString(R.string.common_cancel));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
