/*
 * Robolectric tests of pages reached from MainActivity's side menu after TestSupport.loginAs: the
 * language list, the About page and the FAQ link. openSettings clicks menu row 6 to show the
 * settings page. Each page is then reached by tapping a row and building the activity from the
 * intent that was started. The language checks read the login button's text on a freshly built
 * LoginActivity, because that text shows which locale the resources use now. CloudServer is
 * cleared after each test.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.megvii.cubelive.activity.AboutActivity;
import com.megvii.cubelive.activity.LanguageActivity;
import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Language, About and help pages, reached from the side menu's settings row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    @After
    public void tearDown() {
        standin.cloud.CloudServer.clear();
    }

    /** Opens the settings page the way a user does: side menu, row 6. */
    private MainActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                TestSupport.loginAs("13800000001", "secret1")).setup().get();
        ListView menu = main.findViewById(R.id.listview_left_menu);
        TestSupport.tap(new View(main)); // the menu's click throttle
        shadowOf(menu).performItemClick(6);
        // Runs the work that the item click posted, so the settings rows exist when the caller
        // looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Returns the next started activity's intent, or null if the tap started none.
     */
    private Intent click(MainActivity main, int id) {
        TestSupport.tap(main.findViewById(id));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps a row of the real LanguageActivity opened by the settings page. */
    private void choose(Intent open, int row) {
        // A fresh LanguageActivity is built from the same intent on each call, so choose can be
        // called again after earlier choices.
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, open).setup().get();
        TestSupport.tap(new View(language)); // the list's click throttle
        shadowOf((ListView) language.findViewById(R.id.lv_language)).performItemClick(row);
    }

    /** The login button's text on a login screen opened now. */
    private String loginText(Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // LoginActivity is built with the given intent; null builds it with none.
        return ((TextView) login.findViewById(R.id.btn_login)).getText().toString();
    }

    @Test
    public void chosenLanguageIsAppliedAndKept() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // The system locale is kept so it can be put back later, to act like a fresh start.
        Locale system = resources.getConfiguration().locale;
        Intent open = click(openSettings(), R.id.rl_system_setting);
        assertEquals(LanguageActivity.class.getName(), open.getComponent().getClassName());

        choose(open, 0); // 简体中文
        // The chosen language shows at once on a login screen opened afterwards.
        assertEquals("登录", loginText(null));

        // A new start: the resources come back in the system's locale; only the stored choice is left.
        Configuration configuration = resources.getConfiguration();
        // Restores the system locale in the shared resources, as a restart would; the English text
        // that follows shows the choice no longer sits in the configuration.
        configuration.locale = system;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        assertEquals("Log in", loginText(null));
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        // After MyApplication.onCreate runs again, a login reached through the splash must show
        // the stored choice again.
        assertEquals("登录", loginText(TestSupport.passSplash()));

        choose(open, 2); // English
        assertEquals("Log in", loginText(null));

        choose(open, 3); // 日本語: every row sets its own locale, not only the first three
        // Checks the configured locale's country instead of a login string.
        assertEquals("JP", resources.getConfiguration().locale.getCountry());
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        MainActivity main = openSettings();
        Intent open = click(main, R.id.rl_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open).setup().get();
        // The About page must show the version text exactly.
        assertEquals("V2.0.2", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        View date = about.findViewById(R.id.fl_text_ver_date);
        // Six clicks on the logo must make the date area visible, with the build text checked
        // next.
        for (int i = 0; i < 6; i++) about.findViewById(R.id.img_about_logo).performClick();
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals("20210112_pro", ((TextView) about.findViewById(R.id.tv_inner_ver_date)).getText().toString());

        TestSupport.tap(about.findViewById(R.id.ll1));
        // The ll1 row must open WebViewActivity.
        assertEquals(WebViewActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // The FAQ row is on the settings page of MainActivity, which is still open; its intent's
        // url must end with /faq.html.
        Intent faq = click(main, R.id.ll_setting_faq);
        assertTrue(faq.getStringExtra("url").endsWith("/faq.html"));
    }
}
