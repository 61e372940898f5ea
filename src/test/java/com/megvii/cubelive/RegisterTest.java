/*
 * Robolectric tests of account registration against CloudServer. Each test opens LoginActivity,
 * taps through to RegisterActivity, fills in the form and follows started-activity intents to the
 * phone or e-mail verification screen. Verification codes are read back with CloudServer.lastCode,
 * and the password the server stores shows whether the registration went through. Each error case
 * taps a button and compares the latest toast with the expected string resource. startCloud runs
 * before each test; activities are closed and the server is cleared after it, so accounts do not
 * carry over.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.megvii.cubelive.activity.EmailVerifyActivity;
import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.activity.PhoneVerifyActivity;
import com.megvii.cubelive.activity.RegisterActivity;
import com.megvii.cubelive.fragment.EmailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Register an account by phone and by e-mail with a code the server sends. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() {
        TestSupport.startCloud();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
        CloudServer.clear();
    }

    /** Opens the register screen from the login screen, as a new user does. */
    private static FragmentActivity openRegister() {
        Activity login = TestSupport.open(LoginActivity.class, null);
        TestSupport.tap(login.findViewById(R.id.register_new_user));
        // The register-new-user link must start RegisterActivity; the screen is then built from
        // that exact intent.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        return TestSupport.open(RegisterActivity.class, next);
    }

    /**
     * Polls until the activity has started another one and returns the first intent seen, whatever
     * its target. Callers check the class themselves.
     */
    private static Intent next(Activity a) {
        Intent[] next = new Intent[1];
        TestSupport.waitFor("next screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String toastAfterTap(View v) {
        // Resetting first means a toast from an earlier tap cannot end the wait, so the text
        // returned belongs to this tap.
        ShadowToast.reset();
        TestSupport.tap(v);
        TestSupport.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Looks the field up under the given root, so the same id resolves within whichever screen or
     * fragment view is passed.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void registerByPhone() {
        FragmentActivity register = openRegister();
        // The decor view is the root that holds every view of the register screen.
        type(register.getWindow().getDecorView(), R.id.account_name, "13800138001");
        TestSupport.tap(register.findViewById(R.id.next));
        Intent verify = next(register);
        assertEquals(PhoneVerifyActivity.class.getName(), verify.getComponent().getClassName());

        Activity screen = TestSupport.open(PhoneVerifyActivity.class, verify);
        // Enters the code the server last sent to this number.
        type(screen.getWindow().getDecorView(), R.id.et_verify_code, CloudServer.lastCode("13800138001"));
        type(screen.getWindow().getDecorView(), R.id.et_pwd, "abc12345");
        // Ticks the agreement box; the register button is tapped only after it is set.
        TestSupport.tap(screen.findViewById(R.id.img_agreement_select));
        assertEquals(screen.getString(R.string.account_register_success), toastAfterTap(screen.findViewById(R.id.btn_register)));
        assertEquals("abc12345", CloudServer.password("13800138001"));
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // Returning to login carries logOut set to true.
        assertTrue(back.getBooleanExtra("logOut", false));
    }

    @Test
    public void registerByPhoneChecks() {
        // An account registered in advance, for the duplicate-number check below.
        CloudServer.addUser("13800138002", "abc12345");
        FragmentActivity register = openRegister();
        View root = register.getWindow().getDecorView();
        View next = register.findViewById(R.id.next);
        type(root, R.id.account_name, "");
        assertEquals(register.getString(R.string.account_register_phone_num_empty_tip), toastAfterTap(next));
        type(root, R.id.account_name, "12345");
        // A five-digit number must be refused with the phone_too_long message.
        assertEquals(register.getString(R.string.phone_too_long), toastAfterTap(next));
        type(root, R.id.account_name, "13800138002");
        // The number added above must be refused as already registered.
        assertEquals(register.getString(R.string.account_kscode_1_err_data_3), toastAfterTap(next));

        // A new number passes the checks and opens the verification screen.
        type(root, R.id.account_name, "13800138003");
        TestSupport.tap(next);
        Activity screen = TestSupport.open(PhoneVerifyActivity.class, next(register));
        View s = screen.getWindow().getDecorView();
        View ok = screen.findViewById(R.id.btn_register);
        // The agreement is ticked and a valid password typed first, so the next checks fail only
        // because of the code.
        TestSupport.tap(screen.findViewById(R.id.img_agreement_select));
        type(s, R.id.et_pwd, "abc12345");
        assertEquals(screen.getString(R.string.account_register_verification_code_empty_tip), toastAfterTap(ok));
        // Picks a code that cannot be the one sent: "000000", unless that is the real code, in
        // which case "111111".
        type(s, R.id.et_verify_code, "000000".equals(CloudServer.lastCode("13800138003")) ? "111111" : "000000");
        assertEquals(screen.getString(R.string.account_vcode_err_data_2), toastAfterTap(ok));
        type(s, R.id.et_verify_code, CloudServer.lastCode("13800138003"));
        // Digits only, letters only and a three-character mix must each be refused with the format
        // tip.
        for (String weak : new String[]{"12345678", "abcdefgh", "ab1"}) {
            type(s, R.id.et_pwd, weak);
            assertEquals(screen.getString(R.string.account_register_pwd_format_tip), toastAfterTap(ok));
        }
        // No stored password means none of the attempts above registered the account.
        assertNull(CloudServer.password("13800138003"));
    }

    @Test
    public void registerByEmail() {
        FragmentActivity register = openRegister();
        TestSupport.tap(register.findViewById(R.id.tv_email_register));
        View page = null;
        // If several EmailFragment instances are attached, the last one's view is used.
        for (Fragment f : register.getSupportFragmentManager().getFragments()) {
            if (f instanceof EmailFragment) page = f.getView();
        }
        View next = page.findViewById(R.id.next);
        type(page, R.id.account_name, "");
        assertEquals(register.getString(R.string.account_register_email_empty_tip), toastAfterTap(next));
        type(page, R.id.account_name, "not-an-email");
        // Text without an e-mail form must be refused before any code is sent.
        assertEquals(register.getString(R.string.account_sendCode_1_err_data_2), toastAfterTap(next));

        type(page, R.id.account_name, "new@example.com");
        TestSupport.tap(next);
        Intent verify = next(register);
        assertEquals(EmailVerifyActivity.class.getName(), verify.getComponent().getClassName());
        Activity screen = TestSupport.open(EmailVerifyActivity.class, verify);
        View s = screen.getWindow().getDecorView();
        View ok = screen.findViewById(R.id.btn_register);
        TestSupport.tap(screen.findViewById(R.id.img_agreement_select));
        type(s, R.id.et_pwd, "abc12345");
        // A wrong code is chosen in the same way as in the phone test, and it must give the e-mail
        // error message.
        type(s, R.id.et_verify_code, "000000".equals(CloudServer.lastCode("new@example.com")) ? "111111" : "000000");
        assertEquals(screen.getString(R.string.account_emailRegister_err_data_4), toastAfterTap(ok));
        type(s, R.id.et_verify_code, CloudServer.lastCode("new@example.com"));
        assertEquals(screen.getString(R.string.account_register_success), toastAfterTap(ok));
        assertEquals("abc12345", CloudServer.password("new@example.com"));
        // After a successful e-mail registration the next screen must be LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
