package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.megvii.cubelive.activity.ForgetPasswordActivity;
import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.activity.PhoneVerifyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Reset a forgotten password by phone (code, then a new password) and by e-mail (a mailed link). */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

    @Before
    public void setUp() {
        TestSupport.startCloud();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
        CloudServer.clear();
    }

    private static Activity openForgetPassword() {
        Activity login = TestSupport.open(LoginActivity.class, null);
        TestSupport.tap(login.findViewById(R.id.forget_Password));
        Intent next = shadowOf(login).getNextStartedActivity();
        // The started intent must name the reset screen before that screen is built from it.
        assertEquals(ForgetPasswordActivity.class.getName(), next.getComponent().getClassName());
        return TestSupport.open(ForgetPasswordActivity.class, next);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String toastAfterTap(View v) {
        // Without the reset, a toast left from an earlier tap would satisfy waitFor at once.
        ShadowToast.reset();
        TestSupport.tap(v);
        TestSupport.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void resetByPhone() {
        CloudServer.addUser("13800138004", "old12345");
        Activity forget = openForgetPassword();
        View send = forget.findViewById(R.id.btn_resend_code);
        View next = forget.findViewById(R.id.btn_phone_next);
        type(forget, R.id.et_phone_find, "13800138099");
        assertEquals(forget.getString(R.string.phone_not_exist), toastAfterTap(send));

        type(forget, R.id.et_phone_find, "13800138004");
        TestSupport.tap(send);
        TestSupport.waitFor("code sent", () -> CloudServer.lastCode("13800138004") != null);
        assertEquals(forget.getString(R.string.verify_code_null), toastAfterTap(next));
        // Picks a code sure to differ from the one the cloud sent: "111111" if the sent code is
        // "000000", otherwise "000000".
        type(forget, R.id.et_verify_code, "000000".equals(CloudServer.lastCode("13800138004")) ? "111111" : "000000");
        assertEquals(forget.getString(R.string.vfcode_error), toastAfterTap(next));
        type(forget, R.id.et_verify_code, CloudServer.lastCode("13800138004"));
        TestSupport.tap(next);
        Intent[] verify = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, since
        // getNextStartedActivity consumes it.
        TestSupport.waitFor("new password screen", () -> (verify[0] = shadowOf(forget).getNextStartedActivity()) != null);
        assertEquals(PhoneVerifyActivity.class.getName(), verify[0].getComponent().getClassName());

        Activity screen = TestSupport.open(PhoneVerifyActivity.class, verify[0]);
        // The code field is hidden on this screen because the code was already checked on the
        // previous one.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_verify_code).getVisibility());
        type(screen, R.id.et_pwd, "new12345");
        // The agreement box is ticked before submitting.
        TestSupport.tap(screen.findViewById(R.id.img_agreement_select));
        assertEquals(screen.getString(R.string.my_modify_pwd_success), toastAfterTap(screen.findViewById(R.id.btn_register)));
        assertEquals("new12345", CloudServer.password("13800138004"));
        // After the change the screen starts another activity with logOut set, so the old session
        // is not kept.
        assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("logOut", false));
    }

    @Test
    public void resetByEmail() {
        CloudServer.addUser("me@example.com", "old12345");
        Activity forget = openForgetPassword();
        TestSupport.tap(forget.findViewById(R.id.ll_email));
        assertEquals(View.VISIBLE, forget.findViewById(R.id.ll_email_find).getVisibility());
        View send = forget.findViewById(R.id.btn_email_next);
        // Each row is an input and its expected toast; the valid address is last because its
        // success finishes the screen.
        String[][] cases = {
                {"", forget.getString(R.string.account_register_email_empty_tip)},
                {"me@", forget.getString(R.string.account_sendCode_1_err_data_2)},
                {"other@example.com", forget.getString(R.string.email_exist)},
                {"me@example.com", forget.getString(R.string.account_retrieve_pwd_sent_email)},
        };
        for (String[] c : cases) {
            type(forget, R.id.et_email_find, c[0]);
            assertEquals(c[1], toastAfterTap(send));
        }
        // The cloud records the mail it sent, which has to carry a reset link.
        assertTrue(CloudServer.lastMessage("me@example.com").contains("/reset?auth="));
        assertTrue(forget.isFinishing());
    }
}
