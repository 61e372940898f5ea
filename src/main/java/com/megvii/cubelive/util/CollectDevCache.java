/*
 * Keeps the user's favourite devices as a JSON list of CollectDevListInfo in UserPreferences under
 * "str_data_collect_dev_info". Each method reads and parses the whole list, changes it and commits
 * it back. A later call therefore sees the earlier call's write. Errors are swallowed: a failed
 * read or parse leaves the stored string untouched, and queries answer false.
 */
package com.megvii.cubelive.util;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.prefs.UserPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户已收藏的设备缓存
 */

public class CollectDevCache {


    /**
     * 删除所有收藏的设备
     */
    public static void clearCollectDevices() {
        try {
            // Writes an empty JSON list rather than removing the key, which also gives
            // addCollectDevice a non-empty stored string to extend.
            String strDatas= JsonUtil.toJson(new ArrayList<>(), 1);
            UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", strDatas);
        } catch (Exception e) {
        }
    }

    /**
     * 删除用户收藏的设备
     */
    public static void removeCollectDevice( String sn,int type) {
        try {
            String collectList = UserPreferences.getInstance().getScopedString("str_data_collect_dev_info");
            if (!TextUtils.isEmpty(collectList)) {
                List<CollectDevListInfo> list = JsonUtil.fromJson(collectList, new TypeToken<List<CollectDevListInfo>>() {

                }.getType());
                if (list != null) {
                    CollectDevListInfo collectDevListInfo=new CollectDevListInfo(sn,type);
                    // Matches by a new CollectDevListInfo(sn, type), so the result depends on that
                    // class's equality; List.remove drops only the first equal entry.
                    list.remove(collectDevListInfo);
                    // Written back even when nothing matched.
                    String strDatas = JsonUtil.toJson(list, 1);
                    UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", strDatas);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 判断设备是否已被用户收藏
     *
     * @param sn   收藏的设备的序列号
     * @param type 设备类型
     * @return
     */

    public static boolean hasCollectDevice(String sn, int type) {
        try {
            String collectList = UserPreferences.getInstance().getScopedString("str_data_collect_dev_info");
            if (!TextUtils.isEmpty(collectList)) {
                List<CollectDevListInfo> list = JsonUtil.fromJson(collectList, new TypeToken<List<CollectDevListInfo>>() {

                }.getType());
                // Uses the same fresh-object comparison as removeCollectDevice, built from both sn
                // and type.
                if (list != null && list.contains(new CollectDevListInfo(sn, type)))
                    return true;
            }
        } catch (Exception e) {

        }
        return false;
    }


    /**
     * 根据设备序列号删除缓存中的数据
     *
     * @param did
     */
    public static void removeCollectDevicesByDid(String did) {
        try {
            String str = UserPreferences.getInstance().getScopedString("str_data_collect_dev_info");
            if (!TextUtils.isEmpty(str)) {
                List<CollectDevListInfo> list = JsonUtil.fromJson(str, new TypeToken<List<CollectDevListInfo>>() {

                }.getType());
                if (list != null) {
                    // Unlike removeCollectDevice, this drops every entry with the id whatever its
                    // type; an entry with a null id throws, and nothing is written.
                    List<CollectDevListInfo> handledData = new ArrayList<>();

                    for (CollectDevListInfo infoBean : list) {
                        if (!infoBean.getDid().equals(did)) {
                            handledData.add(infoBean);
                        }
                    }

                    String strData = JsonUtil.toJson(handledData, 1);
                    UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", strData);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 用户收藏某台设备
     *
     * @param sn   被收藏的设备序列号
     * @param type 被收藏的设备类型
     */
    public static void addCollectDevice(String sn, int type) {
        try {
            String collectList = UserPreferences.getInstance().getScopedString("str_data_collect_dev_info");
            // When nothing is stored yet, nothing is added; the list must already exist, as
            // clearCollectDevices writes it.
            if (!TextUtils.isEmpty(collectList)) {
                List<CollectDevListInfo> collectDeviceList = JsonUtil.fromJson(collectList, new TypeToken<List<CollectDevListInfo>>() {

                }.getType());
                if (collectDeviceList != null) {
                    CollectDevListInfo collectDevListInfo=new CollectDevListInfo(sn,type);
                    // Skips equal entries, so each pair is held once and the list is rewritten
                    // only when it grows.
                    if (!collectDeviceList.contains(collectDevListInfo)) {
                        collectDeviceList.add(collectDevListInfo);
                        String strDatas = JsonUtil.toJson(collectDeviceList, 1);
                        UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", strDatas);
                    }
                }
            }

        } catch (Exception ex) {

        }
    }


}
