/*
 * Cloud account and device server endpoints. The host comes from one setting: the system property
 * cloud.base.url when set, otherwise the manifest meta-data CLOUD_BASE_URL. The *Path values are
 * appended to getBaseUrl() by their callers; the *Url values are complete and are fixed when this
 * class is first used.
 */
package com.megvii.cubelive.network.http;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.util.AppMetaUtil;

public class ApiConfig {

    public static String getBaseUrl() {
        String url = System.getProperty("cloud.base.url");
        if (url == null) {
            url = AppMetaUtil.getMetaString(MyApplication.getInstance(), "CLOUD_BASE_URL");
        }
        return url;
    }

    // account: the app key follows as "/" + key unless noted
    /** GET {account, password, mid}; data {userId, cid, token, country}. */
    public static final String loginPath = "/api/account/login";
    /** {account, oldToken} by the method of the refreshed request, no app key; data {token}. */
    public static final String refreshTokenPath = "/api/account/refresh-token";
    /** GET {phone, type (1 register, 2 reset), appName}. */
    public static final String sendPhoneCodePath = "/api/account/send-phone-code";
    /** GET {phone, code}; data is the auth value for resetPwdPath. */
    public static final String verifyPhoneCodePath = "/api/account/verify-phone-code";
    /** GET {phone, password, code}. */
    public static final String registerPath = "/api/account/register-by-phone";
    /** GET {auth, password}. */
    public static final String resetPwdPath = "/api/account/reset-password";
    /** GET {email, type, mode}. */
    public static final String sendEmailCodePath = "/api/account/send-email-code";
    /** POST {sn, account, email, emailCode, pwd, source}, no app key. */
    public static final String emailRegisterPath = "/api/account/register-by-email";
    /** GET {email}: mails a reset link. */
    public static final String retrievePasswordByEmailPath = "/p6s/api/mgr/terminal/sendmsg";
    /** POST {account, pwd, npwd}. */
    public static final String modifyPasswordPath = "/api/account/modify-password";

    // devices, no app key in the path
    /** GET {account, sn}; data is the device list. */
    public static final String deviceListPath = "/api/device/list";
    /** POST {account, sn, did, username, pwd, alias}; data is the new device id. */
    public static final String LOCAL_TO_CLOUD_PATH = "/p6s/api/mgr/userDevice/addDevice";
    /** POST {[id,] account, sn, did, username, pwd, alias[, newDid]}. */
    public static final String modifyDevicePath = "/api/device/edit";
    /** GET, followed by "/" + device id. */
    public static final String DELETE_DEVICE_PATH = "/p6s/api/mgr/userDevice/remove";

    // HttpPostTask URLs
    /** {did}; data {account} of the owner, or empty. */
    public static final String deviceBindQueryUrl = getBaseUrl() + "/api/device/bind-query";
    public static final String deviceAddUrl = getBaseUrl() + LOCAL_TO_CLOUD_PATH;
    /** {account, did, sn}: adds a device shared to the account; data is its attr1. */
    public static final String deviceShareUrl = getBaseUrl() + "/api/device/add-shared";
    /** + "/" + app key, {visitor, did}. */
    public static final String shareAddUrl = getBaseUrl() + "/api/share/add";
    /** + "/" + share id, {attr2}. */
    public static final String shareUpdateUrl = getBaseUrl() + "/api/share/update";
    /** {id}. */
    public static final String shareDeleteUrl = getBaseUrl() + "/api/share/delete";
    /** {did}; data is the list of users the device is shared with. */
    public static final String shareListUrl = getBaseUrl() + "/api/share/users";
    /** {did, visitor}: the visitor gives a shared device back. */
    public static final String cancelShareUrl = getBaseUrl() + "/api/share/cancel";
    /** + "/" + app key, {account}; data is the list of devices shared to the account. */
    public static final String shareToMyDevListUrl = getBaseUrl() + "/api/share/to-me";
    /** + "/" + app key, {did, visitor}. */
    public static final String confirmShareUrl = getBaseUrl() + "/api/share/confirm";
    /** + "/" + app key, {deviceToken}; data is the subscription list. */
    public static final String pushSubscribeUrl = getBaseUrl() + "/api/push/subscriptions";
    /** {sn, deviceId, appName, phoneType, subkey, deviceToken}. */
    public static final String subscribeDeviceUrl = getBaseUrl() + "/api/push/subscribe";
    /** + "/" + app key, {deviceId, deviceToken}. */
    public static final String unsubscribeDeviceUrl = getBaseUrl() + "/api/push/unsubscribe";
}
