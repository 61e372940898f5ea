/*
 * Splits devices into cloud and local by asking CloudDevCache, so a device missing from the cached
 * cloud list, or a lookup that fails, counts as local.
 */
package com.megvii.cubelive.util;

import com.megvii.cubelive.bean.LimitDoorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 区分云设备与本地设备的工具类；
 * 获取不到云设备信息时，设备都被视为本地设备。
 */

public class CloudDevFilter {


    /**
     * 判断某台设备是否为本地设备
     * @param did 设备序列号
     * @return 若判断该设备为本地设备时，返回true 。否则返回false
     */
    public static boolean isLocalDevice(String did){
        try {
            // Because isCloudDevice answers false when no cloud list is cached, every device
            // counts as local then.
            return !CloudDevCache.isCloudDevice(did);
        }catch (Exception e){

        }
        return false;
    }

    /**
     * 门锁是否包含本地设备
     * @param  channelInfoBeans 门锁绑定的摄像机
     * @return
     */
    public static boolean containsLocalDevice(List<LimitDoorInfo.ChannelInfoBean> channelInfoBeans){
        try {
            // Stops at the first local camera; a null list throws, is caught, and gives false.
            for(LimitDoorInfo.ChannelInfoBean channelInfoBean:channelInfoBeans){
                //发现本地设备，则代表当前门锁绑定的摄像机包含本地设备，直接返回true.
                if(!CloudDevCache.isCloudDevice(channelInfoBean.getDid()))
                    return true;
            }
        }catch (Exception e){

        }
        return false;
    }


    /**
     * 获取门锁绑定的所有云设备。
     * @param channelInfoBeans 门锁绑定的摄像机
     * @return
     */
    public static List<LimitDoorInfo.ChannelInfoBean> filterCloudDevices(List<LimitDoorInfo.ChannelInfoBean> channelInfoBeans){
        // Filled in input order. If an exception stops the loop, the cloud devices found so far
        // are still returned, and a null input gives an empty list.
        List<LimitDoorInfo.ChannelInfoBean>   channelIsCloudList = new ArrayList<>();
        try{
            for(LimitDoorInfo.ChannelInfoBean channelInfoBean : channelInfoBeans){
                if(CloudDevCache.isCloudDevice(channelInfoBean.getDid())){
                    channelIsCloudList.add(channelInfoBean);
                }
            }
        }catch (Exception e){

        }
        return channelIsCloudList;
    }




}
