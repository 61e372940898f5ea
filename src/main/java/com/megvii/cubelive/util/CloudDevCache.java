/*
 * Keeps the account's cloud devices in UserPreferences as two JSON strings. The platform's list of
 * cloud device ids is stored under "str_data_cloud_devlist_info", and a list of DeviceInfo under
 * "str_data_cloud_devlist". isCloudDevice checks an id against the first. getCloudDevices and
 * updateCloudDevices read the second and keep only entries the first still names. Every method
 * swallows errors and answers false, null or nothing.
 */
package com.megvii.cubelive.util;

import android.text.TextUtils;

import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.bean.CloudDevListInfo;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于缓存从平台获取的设备信息；
 * 对Json对象进行缓存与管理
 */

public class CloudDevCache {


    /**
     * 判断一台设备是否为云设备
     *
     * @param did
     * @return 若为云设备 true
     */
    public static boolean isCloudDevice(String did) {
        // Re-reads and re-parses the stored list on each call; a stored entry with a null id
        // throws inside and ends as false.
        try {
            CloudDevListInfo cloudDevListInfo = getCloudDevListInfo();
            //若平台的云设备列表为空,或不存在该did将其过滤掉
            if (cloudDevListInfo == null || cloudDevListInfo.getData() == null || cloudDevListInfo.getData().size() <= 0)
                return false;
            else
                for (CloudDevListInfo.CloudDevBean cloudDevBean : cloudDevListInfo.getData())
                    if (cloudDevBean.getDid().equals(did))
                        return true;
        } catch (Exception e) {

        }
        return false;
    }

    public static CloudDevListInfo getCloudDevListInfo() {
        try {
            // Returns null when nothing is stored or the JSON cannot be parsed.
            String strCloudDevListInfo = UserPreferences.getInstance().getScopedString("str_data_cloud_devlist_info");
            if (!TextUtils.isEmpty(strCloudDevListInfo))
                return JsonUtil.fromJson(strCloudDevListInfo, new TypeToken<CloudDevListInfo>() {
                }.getType());
        } catch (Exception e) {

        }
        return null;
    }


    /**
     * 获取当前账户的所有云设备
     * @return
     */
    public static List<DeviceInfo> getCloudDevices() {
        try {
            // Empty storage or a failure gives null, while stored JSON that parses to null gives
            // an empty list.
            String json = UserPreferences.getInstance().getScopedString("str_data_cloud_devlist");
            if (!TextUtils.isEmpty(json)) {
                List<DeviceInfo> cloudDeviceInfos = JsonUtil.fromJson(json, new TypeToken<List<DeviceInfo>>() {
                }.getType());
                List<DeviceInfo> filterDeviceInfos = new ArrayList();
                if (cloudDeviceInfos != null)
                    for (DeviceInfo deviceInfo : cloudDeviceInfos) {
                        // Each check parses the id list again, once per stored device.
                        if (isCloudDevice(deviceInfo.getDid())) {
                            filterDeviceInfos.add(deviceInfo);
                        }
                    }
                return filterDeviceInfos;
            }
        } catch (Exception e) {

        }
        return null;
    }


    /**
     * 用从平台获取的云设备信息更新本地缓存
     * @param newDid
     */
    public static void updateCloudDevices(String newDid) {

        try {
            // Stays an empty list when nothing is stored, so only newDid is written back.
            List<DeviceInfo> cloudDeviceInfos = new ArrayList();

            String json = UserPreferences.getInstance().getScopedString("str_data_cloud_devlist");
            if (!TextUtils.isEmpty(json))
                cloudDeviceInfos = JsonUtil.fromJson(json, new TypeToken<List<DeviceInfo>>() {
                }.getType());

            List<DeviceInfo> updateDeviceInfos = new ArrayList();

            // newDid is added on its own when the stored JSON parses to null; otherwise it
            // replaces a stored entry with the same id, or is appended when none matches.
            if (cloudDeviceInfos == null) {
                updateDeviceInfos.add(FList.getInstance().getDeviceInfoById(newDid));
            } else {
                boolean found = false;
                for (DeviceInfo deviceInfo : cloudDeviceInfos) {
                    if (deviceInfo.getDid().equals(newDid)) {
                        found = true;
                        // The stored entry for newDid is swapped for FList's current copy without
                        // checking the cloud id list.
                        updateDeviceInfos.add(FList.getInstance().getDeviceInfoById(newDid));
                    } else if (isCloudDevice(deviceInfo.getDid())) {
                        updateDeviceInfos.add(deviceInfo);
                    }
                }
                if (!found)
                    updateDeviceInfos.add(FList.getInstance().getDeviceInfoById(newDid));
            }
            // Commits the rebuilt list, replacing whatever was stored.
            UserPreferences.getInstance().putStringCommit("str_data_cloud_devlist", JsonUtil.toJson(updateDeviceInfos, 1));

        } catch (Exception e) {

        }
    }

}
