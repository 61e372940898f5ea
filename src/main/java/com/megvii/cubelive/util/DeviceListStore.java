/*
 * Stores the local device list as one JSON string under "str_data_local_devlist" in
 * UserPreferences. Each read parses the whole string again through loadLocalDevices.
 * findLocalDevice scans the result by did, and isIpcDevice and getChannelCount build on it.
 * saveLocalDevice and removeLocalDevices load the list, change it in memory and write it all back
 * with putStringCommit. Exceptions are swallowed, so failures show up as null, false, 0 or no
 * change.
 */
package com.megvii.cubelive.util;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.bean.LocalDeviceInfoBean;
import com.megvii.cubelive.prefs.UserPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName DeviceListStore
 * @Description 设备列表数据工具类（主要处理本地设备）
 */

public class DeviceListStore {

    /**
     * 获取本地设备（try{}catch()）
     */
    public static List<LocalDeviceInfoBean> loadLocalDevices(){
        // Returns null both when nothing is stored and when the JSON cannot be parsed.
        try {
            String str_data_local_devlist = UserPreferences.getInstance().getScopedString("str_data_local_devlist");
            if (!TextUtils.isEmpty(str_data_local_devlist)) {
                return JsonUtil.fromJson(str_data_local_devlist, new TypeToken<List<LocalDeviceInfoBean>>() {
                }.getType());
            }
        }catch (Exception e){

        }
        return null;
    }

    //判断该连接设备是否是IPC本地设备
    public static boolean isIpcDevice(String id) {
        try {
            LocalDeviceInfoBean ipcDevice = DeviceListStore.findLocalDevice(id);  //判断当前操作设备是否是IPC类型
            if (ipcDevice != null) {
                // The comparison is case-sensitive, and an unknown device also yields false.
                return "IPC".equals(ipcDevice.getDevType());
            }
        } catch (Exception e) {
        }
        return false;
    }

    //查找设备
    public static LocalDeviceInfoBean findLocalDevice(String did){
        try {
            List<LocalDeviceInfoBean> dbs = DeviceListStore.loadLocalDevices();
            if (!CollectionUtils.isEmpty(dbs)) {
                for (LocalDeviceInfoBean db : dbs) {
                    // The first entry whose did matches wins.
                    if (db.getDid().equals(did)) {
                        return db;
                    }
                }
            }
        }catch (Exception e){

        }
        return null;
    }

    //获取IPC通道数
    public static int getChannelCount(String did){
        try {
            LocalDeviceInfoBean db = findLocalDevice(did);
            if (db != null) {
                // A device that is not found also yields 0, the same as a device stored with zero
                // channels.
                return db.getChannelSize();
            }
        }catch (Exception e){

        }
        return 0;
    }

    //保存本地设备
    public static void saveLocalDevice(String did, int channelSize, String pwd, String nickname, String devType) {
        try {

            // A null result here covers an unparseable stored string too. In that case the old
            // string is overwritten below by a list holding only this device.
            List<LocalDeviceInfoBean> dbs = loadLocalDevices();
            LocalDeviceInfoBean currentDevice = new LocalDeviceInfoBean(did, channelSize, pwd, nickname, devType);
            if (dbs != null) {
                boolean existed = false;
                for (int i = 0; i < dbs.size(); i++) {
                    // An existing did is replaced at the same position, so order is kept. A new
                    // did is appended at the end.
                    if (dbs.get(i).getDid().equals(did)) {
                        dbs.set(i, currentDevice);
                        existed = true;
                        break;
                    }
                }
                if (!existed) {
                    dbs.add(currentDevice);
                }
            } else {
                dbs = new ArrayList<>();
                dbs.add(currentDevice);
            }
            UserPreferences.getInstance().putStringCommit("str_data_local_devlist", JsonUtil.toJson(dbs, 1));
        }catch (Exception e){}
    }

    //删除本地设备
    public static void removeLocalDevices(List<LocalDeviceInfoBean> removeList) {
        try{
            // An empty or null request returns before storage is read, and nothing is written.
            if (CollectionUtils.isEmpty(removeList)) return;
            List<LocalDeviceInfoBean> dbs = DeviceListStore.loadLocalDevices();
            if (CollectionUtils.isEmpty(dbs)) return;
                // Entries are removed according to LocalDeviceInfoBean.equals, so removeList must
                // hold objects that compare equal to the stored ones.
                dbs.removeAll(removeList);
                UserPreferences.getInstance().putStringCommit("str_data_local_devlist", JsonUtil.toJson(dbs, 1));
        }catch (Exception e){

        }
    }
}
