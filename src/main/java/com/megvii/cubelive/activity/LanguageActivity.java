/*
 * Shows a list of language choices with a check mark on the entry that matches the current
 * locale's country. A tap stores a country code in SharedPreferences and sets the locale on the
 * resource configuration. initContent only sets the layout. initViews builds the LanguageModel
 * list, checks one entry and records its index in selectedIndex. onItemClick moves the check to
 * the tapped row and refreshes the adapter. The COUNTRY_ constants are used both to match the
 * locale country and as the stored preference values.
 */
package com.megvii.cubelive.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.LanguageAdapter;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.model.LanguageModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView languageList;
    private List<LanguageModel> languages;
    private LanguageAdapter languageAdapter;
    private ImageView backButton;
    private ImageView rightBackButton;
    private TextView titleText;

    /**
     * Index of the checked row. onItemClick uses it to clear the old check when the selection
     * moves.
     */
    private int selectedIndex;
    private SharedPreferences prefs;
    private static final String PREFS_NAME = "P2PViewCam";
    /**
     * Key under which the chosen country code, such as CN or TW, is saved.
     */
    private static final String PREF_LOCAL_LANGUAGE_KEY = "local_language";
    private static final String COUNTRY_CN = "CN";
    private static final String COUNTRY_US = "US";
    /**
     * UK is compared against the locale country in initViews and is also the value written when
     * the English row is chosen.
     */
    private static final String COUNTRY_UK = "UK";
    private static final String COUNTRY_TW = "TW";
    private static final String COUNTRY_JP = "JP";
    private static final String COUNTRY_TR = "TR";
    private static final String COUNTRY_DE = "DE";
    private static final String COUNTRY_IT = "IT";
    private static final String COUNTRY_VN = "VN";
    private static final String COUNTRY_KR = "KR";
    private static final String COUNTRY_FR = "FR";
    private static final String COUNTRY_PT = "PT";
    private static final String COUNTRY_TH = "TH";
    private static final String COUNTRY_ES = "ES";
    private static final String COUNTRY_PL = "PL";
    private static final String COUNTRY_ID = "ID";

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_language);
    }

    @Override
    public void initViews() {
        languageList = (ListView) findViewById(R.id.lv_language);
        backButton = (ImageView) findViewById(R.id.iv_left_back);
        rightBackButton = (ImageView) findViewById(R.id.iv_right_back);
        titleText = (TextView) findViewById(R.id.tv_top_title);
        titleText.setText(getString(R.string.my_system_set_language_set));

        rightBackButton.setVisibility(View.GONE);
        backButton.setImageResource(R.drawable.top_back_left_selector);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageActivity.this.finish();
            }
        });

        languages = new ArrayList<LanguageModel>();

        // Every model starts unchecked. At most one is switched on below, according to the locale
        // country.
        LanguageModel cn = new LanguageModel(getString(R.string.my_system_set_language_set_cn), false);
        LanguageModel tw = new LanguageModel(getString(R.string.language_set_zhTW), false);
        LanguageModel en = new LanguageModel(getString(R.string.language_set_en), false);
        LanguageModel jp = new LanguageModel(getString(R.string.lang_jp), false);
        LanguageModel tr = new LanguageModel(getString(R.string.lang_turkey), false);
        LanguageModel de = new LanguageModel(getString(R.string.language_set_de), false);
        LanguageModel it = new LanguageModel(getString(R.string.language_set_it), false);
        LanguageModel vn = new LanguageModel(getString(R.string.lang_Vietnamese), false);
        LanguageModel kr = new LanguageModel(getString(R.string.lang_Korean), false);
        LanguageModel fr = new LanguageModel(getString(R.string.lang_France), false);
        LanguageModel pt = new LanguageModel(getString(R.string.lang_Portuguese), false);
        LanguageModel th = new LanguageModel(getString(R.string.lang_Thai), false);
        LanguageModel es = new LanguageModel(getString(R.string.lang_Spanish), false);
        LanguageModel pl = new LanguageModel(getString(R.string.lang_Polish), false);
        LanguageModel id = new LanguageModel(getString(R.string.lang_Indonesian), false);

        languages.add(cn);
        languages.addAll(Arrays.asList(tw, en, jp, tr, de, it, vn, kr, fr, pt, th, es, pl, id));

        // Only the country part of the locale decides the check, so a locale with country TW
        // checks the tw model whatever its language.
        String country = this.getResources().getConfiguration().locale.getCountry();
        Log.e("dev_", "" + country);
        switch (country) {
            // UK and US both check the English model and record index 2.
            case COUNTRY_UK:
            case COUNTRY_US:
                en.setIsCheck(true);
                this.selectedIndex = 2;
                break;
            case COUNTRY_CN:
                cn.setIsCheck(true);
                this.selectedIndex = 0;
                break;
            case COUNTRY_TW:
                tw.setIsCheck(true);
                this.selectedIndex = 1;
                break;
            case COUNTRY_JP:
                jp.setIsCheck(true);
                this.selectedIndex = 3;
                break;
            case COUNTRY_TR:
                tr.setIsCheck(true);
                this.selectedIndex = 4;
                break;
            case COUNTRY_DE:
                de.setIsCheck(true);
                this.selectedIndex = 5;
                break;
            case COUNTRY_IT:
                it.setIsCheck(true);
                this.selectedIndex = 6;
                break;
            case COUNTRY_VN:
                vn.setIsCheck(true);
                this.selectedIndex = 7;
                break;
            case COUNTRY_KR:
                kr.setIsCheck(true);
                this.selectedIndex = 8;
                break;
            case COUNTRY_FR:
                fr.setIsCheck(true);
                this.selectedIndex = 9;
                break;
            case COUNTRY_PT:
                pt.setIsCheck(true);
                this.selectedIndex = 10;
                break;
            case COUNTRY_TH:
                th.setIsCheck(true);
                this.selectedIndex = 11;
                break;
            case COUNTRY_ES:
                es.setIsCheck(true);
                this.selectedIndex = 12;
                break;
            case COUNTRY_PL:
                pl.setIsCheck(true);
                this.selectedIndex = 13;
                break;
            case COUNTRY_ID:
                id.setIsCheck(true);
                this.selectedIndex = 14;
                break;
            // Any other country, including an empty one, also checks the English model.
            default: {
                en.setIsCheck(true);
                this.selectedIndex = 2;
            }
        }

        // The adapter receives the list after the check flags are set, so its first binding
        // already reflects them.
        languageAdapter = new LanguageAdapter(LanguageActivity.this, languages);
        languageList.setAdapter(languageAdapter);
        languageList.setOnItemClickListener(this);
    }

    @Override
    public void initData() {
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        // Taps that ClickThrottle reports as rapid change neither the preference nor the check.
        if (ClickThrottle.isRapidClick()) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Each row stores its country code, and applyStoredLanguage sets its locale. For example,
        // row 1 stores TW and sets traditional Chinese.
        switch (position) {
            case 0:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_CN);
                break;
            case 1:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_TW);
                break;
            case 2:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_UK);
                break;
            case 3:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_JP);
                break;
            case 4:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_TR);
                break;
            case 5:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_DE);
                break;
            case 6:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_IT);
                break;
            case 7:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_VN);
                break;
            case 8:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_KR);
                break;
            case 9:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_FR);
                break;
            case 10:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_PT);
                break;
            case 11:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_TH);
                break;
            case 12:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_ES);
                break;
            case 13:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_PL);
                break;
            case 14:
                prefsEditor.putString(PREF_LOCAL_LANGUAGE_KEY, COUNTRY_ID);
                break;
            default:
                break;
        }
        // commit writes synchronously and runs even when nothing was put.
        prefsEditor.commit();
        applyStoredLanguage(this);

        // Example: with selectedIndex 0 and a tap on row 1, row 1 becomes checked, row 0
        // unchecked, and selectedIndex becomes 1. Tapping the already checked row skips this
        // block.
        if (selectedIndex != position) {
            languages.get(position).setIsCheck(true);
            languages.get(selectedIndex).setIsCheck(false);
            selectedIndex = position;
            languageAdapter.notifyDataSetChanged();
        }
        // The toast appears on every tap that passes the throttle, whether or not the selection
        // changed.
        Toast.makeText(LanguageActivity.this, getString(R.string.language_set_toast), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets on the resource configuration the locale of the code stored under
     * PREF_LOCAL_LANGUAGE_KEY: CN simplified Chinese, TW traditional Chinese, UK English, and each
     * other row's language with its country; no code leaves the locale as it is. The app's start calls it too, so the choice lasts.
     */
    public static void applyStoredLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        switch (context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREF_LOCAL_LANGUAGE_KEY, "")) {
            case COUNTRY_CN:
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case COUNTRY_TW:
                configuration.locale = Locale.TRADITIONAL_CHINESE;
                break;
            case COUNTRY_UK:
                configuration.locale = Locale.ENGLISH;
                break;
            case COUNTRY_JP:
                configuration.locale = Locale.JAPAN;
                break;
            case COUNTRY_TR:
                configuration.locale = new Locale("tr", COUNTRY_TR);
                break;
            case COUNTRY_DE:
                configuration.locale = Locale.GERMANY;
                break;
            case COUNTRY_IT:
                configuration.locale = Locale.ITALY;
                break;
            case COUNTRY_VN:
                configuration.locale = new Locale("vi", COUNTRY_VN);
                break;
            case COUNTRY_KR:
                configuration.locale = Locale.KOREA;
                break;
            case COUNTRY_FR:
                configuration.locale = Locale.FRANCE;
                break;
            case COUNTRY_PT:
                configuration.locale = new Locale("pt", COUNTRY_PT);
                break;
            case COUNTRY_TH:
                configuration.locale = new Locale("th", COUNTRY_TH);
                break;
            case COUNTRY_ES:
                configuration.locale = new Locale("es", COUNTRY_ES);
                break;
            case COUNTRY_PL:
                configuration.locale = new Locale("pl", COUNTRY_PL);
                break;
            case COUNTRY_ID:
                configuration.locale = new Locale("in", COUNTRY_ID);
                break;
            default:
                break;
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

}
