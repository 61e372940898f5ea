/*
 * Saves and reads the login account and password in the default SharedPreferences. Each is
 * AES-encrypted to hex with a key made from the stored "user_id" value encoded as Base64.
 * saveCredentials and the getters must therefore see the same user_id: values saved under one id
 * fail to decrypt under another, and the getters return "".
 */
package com.megvii.cubelive.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.megvii.cubelive.MyApplication;

/**
 * 账号存储<-->解析
 */

public class AccountStore
{

    /* 获取存储的账号 */
    public static String getAccount()
    {
        try
        {

            // Any decryption failure, including a changed or missing key, gives "".
            String account = AesCrypto.decryptFromHex(getStoredAccount(), getUserKey());
            return account != null ? account : "";
        }
        catch (Exception e)
        {

        }

        return "";
    }

    public static String getStoredAccount()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        return sp.getString("account", "");
    }

    private static String getUserKey()
    {
        try
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
            String userId = sp.getString("user_id", "");
            // String.getBytes uses the platform default charset, so for non-ASCII ids the key
            // depends on it.
            return Base64Utils.encode(userId.getBytes());
        }
        catch (Exception e)
        {

        }

        return "";
    }

    /* 获取存储的密码 **/
    public static String getPassword()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        String strpwd = sp.getString("password", "");
        try
        {

            String password = AesCrypto.decryptFromHex(strpwd, getUserKey());
            return password != null ? password : "";
        }
        catch (Exception e)
        {

        }
        return "";
    }

    /* 获取编码开关的数值 */
    public static Boolean isEncodeEnabled()
    {
        try
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
            // Defaults to false when the flag was never stored.
            return sp.getBoolean("bool_encode", false);
        }

        catch (Exception ex)
        {

        }
        return false;
    }

    public static void saveCredentials( String account,  String pwd)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor edit = pref.edit();
        // user_id must already be stored at this point because it becomes the key.
        String userKey = getUserKey();//获取加密因子——用户id
        String rawAccount = AesCrypto.encryptToHex(account, userKey);//将账号、密码加密
        String rawPassword = AesCrypto.encryptToHex(pwd, userKey);
        edit.putString("account", rawAccount);  //以加密后的存储
        edit.putString("password", rawPassword);
        // commit writes synchronously before returning.
        edit.commit();//提交实际存储操作
    }




}
