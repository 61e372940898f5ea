/*
 * Keeps the app's push-notification subscriptions in step with the server for the devices of the
 * signed-in account. requestSubscribe posts the phone's push token and caches the server's reply,
 * a JSON list of per-device subscription states. syncSubscriptionStatus and isSubscribed read that
 * cached list back under the same key. Reconciling runs on DevicesManage's shared thread pool and
 * may then call pushLocalSubscriptions, which re-checks subscriptions for devices that hold a
 * stored push token. subscribeDevice and unsubscribeDevice look a device up in the cached cloud
 * list and post a request carrying its server id, forwarding every HTTP event to the caller.
 */
package com.megvii.cubelive.util.push;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.bean.CloudDevListInfo;
import com.megvii.cubelive.bean.SubDevicesInfo;
import com.megvii.cubelive.util.CloudDevCache;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.common.task.PushTask;
import com.velleno.pushcore.PushCommandV2;
import com.velleno.pushcore.PushManager;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;
import com.megvii.cubelive.network.http.HttpPostTask;

import java.util.List;

import org.json.JSONObject;

public class PushSubscribeHelper {

    // 当前登录账号的设备列表及订阅状态
    public static void requestSubscribe(final PushTask.PushTaskCallback callback) {
        // Asks the server for the subscription state of every device and caches the reply, so it
        // must finish before syncSubscriptionStatus or isSubscribed have anything to read.
        try {

            ApiConfig challengeConfig = null;
            String urlPath = challengeConfig.pushSubscribeUrl + "/" + ErpConstants.WELTEREN_APPKEY;

            // 推送
            SharedPreferences cubeLivePre = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
            // The push token is read from the default shared preferences and falls back to an
            // empty string when none was stored, which is still sent as is.
            String deviceToken = cubeLivePre.getString("sub_token", "");

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("deviceToken", deviceToken);

            // The caller's callback only hears onFinish; onFailure does nothing, so a failed
            // request leaves the previously cached list untouched.
            new HttpPostTask(urlPath, jsonObject, 0, new HttpCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    if (callback != null) {
                        callback.onFinish();
                    }
                }

                @Override
                public void onFailure(String errorMsg, String apiAddr, String params) {
                }

                @Override
                public void onSuccess(Object obj) {
                    String strJson = (String) obj;
                    // The raw response is stored unparsed; readers later parse it as a JSON array
                    // of SubDevicesInfo, and anything else makes them treat the list as empty.
                    UserPreferences.getInstance().putStringCommit("str_data_cloud_devlist_sub_info", strJson);
                }
            }).execute();
        } catch (Exception ex) {
            // If building the request throws, the exception is only reported and the callback is
            // never called.
            LogUtil.reportException(ex);
        }
    }

    /**
     * Does nothing without a handler, because checkSubscribe reports its results through it;
     * otherwise it walks the cached cloud device list on the shared thread pool.
     */
    private static void pushLocalSubscriptions(final Handler myHandler) {
        if (myHandler != null) {
            try {
                DevicesManage.getInstance().cachedThreadPool.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                // 检测本地订阅
                                CloudDevListInfo listInfo = CloudDevCache.getCloudDevListInfo();
                                if (listInfo != null && listInfo.getData() != null && listInfo.getData().size() > 0) {
                                    String strHead = "";
                                    for (CloudDevListInfo.CloudDevBean device : listInfo.getData()) {
                                        // The token key is the device id followed by a fixed
                                        // suffix, so each device keeps its own token; devices
                                        // without one are skipped.
                                        String strKey_Push_Token = device.getDid() + "str_data_dev_push_token:";  // 当前设备的推送token
                                        String strPushToken = UserPreferences.getInstance().getScopedString(strKey_Push_Token);
                                        LogUtil.logDebug("vcLog_push", "checkSubscribe did:" + device.getDid() + "\ttoken:" + strPushToken);
                                        if (TextUtils.isEmpty(strPushToken)) {
                                            continue;
                                        }

                                        // 与上一个设备前缀相同的设备只订阅一个
                                        String curHead = device.getDid().split("-")[0];
                                        // Only the first of consecutive devices sharing the id
                                        // part before the first '-' is checked; for "A-1", "A-2",
                                        // "B-1" checks run for "A-1" and "B-1". Skipped devices do
                                        // not change strHead, so the grouping follows the order of
                                        // the list.
                                        if (TextUtils.isEmpty(strHead) || !strHead.equals(curHead)) {
                                            LogUtil.logDebug("vcLog_push", "本地同步开启");
                                            strHead = device.getDid().split("-")[0];

                                            LogUtil.logDebug("vcLog_push", "checkSubscribe did:" + device.getDid() + "\ttoken:" + strPushToken + "\nstrHead:" + strHead);
                                            PushCommandV2.getInstance().checkSubscribe(myHandler, PushCommandV2.getInstance().AG_Name, "CubeLive", strPushToken, device.getDid());
                                        }
                                    }
                                }
                            }
                        });
            } catch (Exception ex) {
                LogUtil.reportException(ex);
            }
        }
    }

    /**
     * 在当前登录账号的设备列表中查找设备
     */
    public static CloudDevListInfo.CloudDevBean findCloudDevice(String did) {
        // A linear search by device id over the cached cloud list that returns the first match, or
        // null when the cache is missing, empty or has no match.
        try {
            CloudDevListInfo listInfo = CloudDevCache.getCloudDevListInfo();
            if (listInfo != null && listInfo.getData() != null && listInfo.getData().size() > 0) {
                for (CloudDevListInfo.CloudDevBean device : listInfo.getData()) {
                    // A device with a null id throws here; the empty catch turns that into a null
                    // result for the whole search.
                    if (device.getDid().equals(did)) {
                        return device;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * 以服务器的订阅状态为准同步本地状态，完成后检测本地订阅
     */
    public static void syncSubscriptionStatus(final Handler myHandler) {
        // Treats the server's cached state as authoritative and updates local per-device push
        // flags, then runs the local check; all work happens off the calling thread.
        try {
            DevicesManage.getInstance().cachedThreadPool.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            // This is the list cached by requestSubscribe; with nothing cached the
                            // method returns without syncing or running the local check.
                            String strJsonList = UserPreferences.getInstance().getScopedString("str_data_cloud_devlist_sub_info");
                            if (TextUtils.isEmpty(strJsonList)) {
                                return;
                            }

                            java.lang.reflect.Type type = new TypeToken<List<SubDevicesInfo>>() {
                            }.getType();
                            // The parsed list is not type-checked; a null or empty result also
                            // ends the run without the local check.
                            List<SubDevicesInfo> detlaList = JsonUtil.fromJson(strJsonList, type);
                            if (detlaList != null && detlaList.size() > 0) {
                                for (SubDevicesInfo sub : detlaList) {
                                    // 以服务器为准，如果不一致，就同步。 0：关闭，1：打开
                                    boolean isSub = sub.getSubStatus() == 1;
                                    String strPushKey = sub.getDid() + "str_data_dev_push_info:"; // 当前设备的推送开关
                                    // Only entries where the stored flag under did + suffix
                                    // differs from the server's status (1 means on) are touched.
                                    boolean existDif = isSub != UserPreferences.getInstance().getBoolean(strPushKey);
                                    if (existDif) {
                                        // 本地处理
                                        LogUtil.logDebug("vcLog_push", "服务器与本地推送状态不一致：" + sub.getDid() + "\tisSub:" + isSub);

                                        // 同步
                                        if (isSub) {
                                            // When the server says on but the local flag says off,
                                            // a resubscribe is sent through PushManager, only if a
                                            // handler was given.
                                            if (myHandler != null) {
                                                // 这里只再次订阅
                                                PushManager.getInstance().subOrUnSub(MyApplication.getInstance().getApplicationContext(), myHandler, "CubeLive", sub.getDid(), true, "");
                                            }
                                            // Returning here stops at the first such device, so
                                            // later entries are not reconciled and
                                            // pushLocalSubscriptions is not run on this pass.
                                            return;
                                        } else {
                                            // 处理本地状态
                                            UserPreferences.getInstance().putBoolean(strPushKey, false);
                                        }
                                    }
                                }
                                // Reached only when every mismatch found was a server-off one,
                                // which was handled by clearing the local flag.
                                LogUtil.logDebug("vcLog_push", "服务器同步完成");
                                // 检测本地订阅
                                pushLocalSubscriptions(myHandler);
                            }
                        }
                    });
        } catch (Exception ex) {
        }
    }

    /**
     * Looks the device up in the cached server list and returns true only if its status is 1; the
     * first entry with a matching id decides. A missing cache, a parse failure or any exception
     * gives false.
     */
    public static boolean isSubscribed(String did) {
        boolean isSubscribed = false;
        try {
            String strJsonList = UserPreferences.getInstance().getScopedString("str_data_cloud_devlist_sub_info");
            if (TextUtils.isEmpty(strJsonList)) {
                return isSubscribed;
            }
            java.lang.reflect.Type type = new TypeToken<List<SubDevicesInfo>>() {
            }.getType();
            List<SubDevicesInfo> detlaList = JsonUtil.fromJson(strJsonList, type);
            if (detlaList != null && detlaList.size() > 0) {
                for (SubDevicesInfo sub : detlaList) {
                    if (sub.getDid().equals(did)) {
                        // 0：关闭，1：打开
                        isSubscribed = sub.getSubStatus() == 1;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return isSubscribed;
    }

    /**
     * Only devices present in the cached cloud list can be subscribed; for others it returns
     * without invoking any callback, so callers waiting on onFinish get nothing.
     */
    public static void subscribeDevice(final String did, String deviceToken, final HttpCallback httpCallback) {
        try {
            CloudDevListInfo.CloudDevBean curDevice = PushSubscribeHelper.findCloudDevice(did);
            if (curDevice == null) {
                return;
            }

            ApiConfig challengeConfig = null;
            String urlPath = challengeConfig.subscribeDeviceUrl;
            JSONObject jsonObj = new JSONObject();
            jsonObj.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            // The server is sent the device's cloud id from the cache, not the did passed in.
            jsonObj.accumulate("deviceId", curDevice.getId());
            jsonObj.accumulate("appName", "CubeLive");
            jsonObj.accumulate("phoneType", "2");
            jsonObj.accumulate("subkey", "cublive");
            // Unlike unsubscribeDevice, the push token comes from the caller rather than from
            // preferences.
            jsonObj.accumulate("deviceToken", deviceToken);

            // Every HTTP event is relayed to the caller's callback when one is given, so the
            // caller sees the same start, success, failure and finish sequence.
            new HttpPostTask(urlPath, jsonObj, 1, new HttpCallback() {
                @Override
                public void onFailure(String errorMsg, String apiAddr, String respContent) {
                    if (httpCallback != null) {
                        httpCallback.onFailure(errorMsg, apiAddr, respContent);
                    }
                }

                @Override
                public void onStart() {
                    if (httpCallback != null) {
                        httpCallback.onStart();
                    }
                }

                @Override
                public void onSuccess(Object obj) {
                    if (httpCallback != null) {
                        httpCallback.onSuccess(obj);
                    }
                }

                @Override
                public void onFinish() {
                    if (httpCallback != null) {
                        httpCallback.onFinish();
                    }
                }
            }).execute();
        } catch (Exception ex) {
            LogUtil.reportException(ex);
        }
    }

    /**
     * Mirrors subscribeDevice: unknown devices return silently without callbacks, and the body
     * carries the cloud id plus the stored push token.
     */
    public static void unsubscribeDevice(final String did, final HttpCallback httpCallback) {
        try {
            CloudDevListInfo.CloudDevBean curDevice = PushSubscribeHelper.findCloudDevice(did);
            if (curDevice == null) {
                return;
            }

            SharedPreferences cubeLivePre = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
            // An empty string is sent when no token was ever stored.
            String deviceToken = cubeLivePre.getString("sub_token", "");

            ApiConfig challengeConfig = null;
            String urlPath = challengeConfig.unsubscribeDeviceUrl + "/" + ErpConstants.WELTEREN_APPKEY;
            JSONObject jsonObj = new JSONObject();
            jsonObj.accumulate("deviceId", curDevice.getId());
            jsonObj.accumulate("deviceToken", deviceToken);

            new HttpPostTask(urlPath, jsonObj, 2, new HttpCallback() {
                @Override
                public void onFailure(String errorMsg, String apiAddr, String respContent) {
                    if (httpCallback != null) {
                        httpCallback.onFailure(errorMsg, apiAddr, respContent);
                    }
                }

                @Override
                public void onStart() {
                    if (httpCallback != null) {
                        httpCallback.onStart();
                    }
                }

                @Override
                public void onSuccess(Object obj) {
                    if (httpCallback != null) {
                        httpCallback.onSuccess(obj);
                    }
                }

                @Override
                public void onFinish() {
                    if (httpCallback != null) {
                        httpCallback.onFinish();
                    }
                }
            }).execute();
        } catch (Exception ex) {
            LogUtil.reportException(ex);
        }
    }
}
