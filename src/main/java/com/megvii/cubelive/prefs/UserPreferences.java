/*
 * Keeps per-user settings in one private SharedPreferences file. Every key is prefixed with the
 * Base64 of the current account, so several accounts share the file without clashing. The lazily
 * built singleton reads the account once from AccountStore and falls back to the default name when
 * none is stored. putStringCommit stores strings AES-encrypted as hex under the encoded user_id,
 * and getDecryptedString decrypts any value that does not look like JSON.
 */
package com.megvii.cubelive.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.AesCrypto;
import com.megvii.cubelive.util.Base64Utils;
import com.megvii.cubelive.util.LogUtil;

/**
 * 用户相关偏好设置
 */
public class UserPreferences {
    public static final String DEFAULT_PREF_NAME = "sharedpreference";// 默认偏好文件名称
    public static final String LOGOUT_PREF_NAME = "sharedpreference_logout";// 用于保存账号登出的偏好文件名称
    private SharedPreferences prefs;// 偏好设置
    private String keyPrefix =
            DEFAULT_PREF_NAME;// 用于区分不同用户的偏好设置
    private String userAccount = DEFAULT_PREF_NAME;

    private static UserPreferences instance;

    private Context context;

    public UserPreferences() {
        context = MyApplication.getInstance();

        // keyPrefix still holds its initial value here, so this branch always runs in the
        // constructor, and setUserAccount replaces the prefix.
        if (DEFAULT_PREF_NAME.equals(keyPrefix)) {
            String account = AccountStore.getAccount();
            setUserAccount(TextUtils.isEmpty(account) ? DEFAULT_PREF_NAME : account);
        }

        prefs = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static UserPreferences getInstance() {
        if (instance == null) {
            instance = new UserPreferences();
        }

        return instance;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public boolean hasUserAccount() {
        // True once any account other than the default name is set; an account spelled exactly
        // like the file name reads as none.
        return !DEFAULT_PREF_NAME.equals(userAccount);
    }

    /**
     * 获取同一用户分区域存储的字符串值
     */
    public String getScopedString(String key) {
        // getDecryptedString gets the prefixed key here, while the put methods add the prefix themselves.
        final String scopedKey = keyPrefix + key;
        return getDecryptedString(scopedKey, "");
    }

    // //////////////////////// 用于区分不同用户的偏好设置 //////////////////////////

    public void setUserAccount(String account) {
        // account must be non-null: length() throws before either field changes.
        LogUtil.logDebug("vcLog_push",
                "setUserSharePerence userAccount:" + account + "++length:" +
                        account.length());
        userAccount = account;
        keyPrefix = Base64Utils.encode(account.getBytes());
    }

    private static String getEncryptedUserId() {
        try {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(
                    MyApplication.getInstance());
            String userId = defaultPrefs.getString("user_id", "");
            // user_id comes from the default preferences, not from prefs, so changing it there
            // changes the key used for every encrypted string.
            return Base64Utils.encode(userId.getBytes());
        } catch (Exception ignored) {
        }

        return "";
    }

    // //////////////////////// 偏好设置读取 //////////////////////////

    public String getDecryptedString(String key, String defaultValue) {
        String value = prefs.getString(key, defaultValue);
        boolean decrypt = !TextUtils.isEmpty(value);
        if (decrypt) {
            // Values wrapped in braces or brackets are returned as stored: {"a":1} skips
            // decryption, while a hex string goes to AesCrypto.
            boolean isJson = value.startsWith("{") && value.endsWith("}");
            if (!isJson) {
                isJson = value.startsWith("[") && value.endsWith("]");
            }

            decrypt = !isJson;
        }

        if (decrypt) {
            try {
                String plain = AesCrypto.decryptFromHex(value, getEncryptedUserId());
                if (plain != null) {
                    value = plain;
                }
            } catch (Exception e) {
                // If decryption fails, the raw stored text is returned.
                LogUtil.reportException(e);
            }
        }

        return value;
    }

    // //////////////////////// 偏好设置存储 //////////////////////////

    public boolean putStringCommit(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Empty or null values are stored as an empty string, which getDecryptedString returns without
        // decrypting.
        if (!TextUtils.isEmpty(value)) {
            value = AesCrypto.encryptToHex(value, getEncryptedUserId());
        } else {
            value = "";
        }

        editor.putString(keyPrefix + key, value);
        return editor.commit();
    }

    public void putStringAsync(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Unlike putStringCommit, the value is stored as given and written in the background.
        // getDecryptedString returns it as stored only if it is empty or looks like JSON; other text goes
        // through decryptFromHex.
        editor.putString(keyPrefix + key, value);
        editor.apply();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyPrefix + key, value);
        editor.commit();
    }

    public int getIntDefaultZero(String key) {
        return prefs.getInt(keyPrefix + key, 0);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(keyPrefix + key, def);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyPrefix + key, value);
        editor.commit();
    }

    public boolean getBooleanDefaultTrue(String key) {
        return prefs.getBoolean(keyPrefix + key, true);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(keyPrefix + key, false); // 默认false
    }
}
