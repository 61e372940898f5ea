/*
 * Keeps the app-wide device registry: a list of DeviceInfo objects ordered newest-created first, a
 * map from did to the same objects for quick lookup, and a separate list of channels picked for
 * live view. All three collections are static, so every caller of getInstance works on one shared
 * state. Adders insert into the list, re-sort it, and register the device in the map. The many
 * setX(did, …) updaters find the device by did and change it in place, so list and map always see
 * the same object. Deleters remove from both collections, and some also drop the did from
 * CollectDevCache.
 */
package com.welteren.gcd10000.global;

import android.os.Handler;

import com.welteren.gcd10000.core.global.CmdBean.DeviceInfoV2;
import com.welteren.gcd10000.core.global.CmdBean.DeviceVideoListInfo;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.CollectDevCache;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.rxbus.RxBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FList {
    /**
     * Created eagerly when the class loads. Every field is static, so instance methods share the
     * same data no matter which instance calls them.
     */
    private static FList manager = new FList();
    /**
     * Kept in descending create-time order: every add path ends with sortList. Indexes into this
     * list (get, delete, setCloudDevNewInfo) shift whenever a device is added or removed.
     */
    private static List<DeviceInfo> lists = new ArrayList<DeviceInfo>();
    /**
     * Keyed by did. Its values are the same instances held in lists, so changing one through the
     * map also changes what the list shows.
     */
    private static HashMap<String,DeviceInfo> maps = new HashMap<String,DeviceInfo>();

    /**
     * Only stored and returned here. Nothing in this class reads it to change its behaviour.
     */
    private static boolean isDeviceMenegment = false;
    /**
     * Kept in insertion order. Several channels of one device can appear, and the same channel can
     * appear twice because addLiveViewData does not check for duplicates.
     */
    private static List<ChannelInfo> liveViewLists = new ArrayList<ChannelInfo>();

    public static FList getInstance(){
        return manager;
    }

    public static boolean isDeviceMenegment() {
        return isDeviceMenegment;
    }

    public static void setDeviceMenegment(boolean deviceMenegment) {
        isDeviceMenegment = deviceMenegment;
    }

    /**
     * Builds a new list of devices whose channel count is above zero, for example after
     * setChannelAndDevType stored a positive channelSize. If any exception occurs, it is swallowed
     * and the devices collected so far are returned.
     */
    public List<DeviceInfo> getKnowTypeDevLists(){
        List<DeviceInfo> list = new ArrayList<>();
        try {
            for (DeviceInfo device:lists){
                if(device.getChannelSize()>0){
                    list.add(device);
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Touches only the list. The caller must also put the device into maps, as put does before
     * calling this.
     */
    private void addAndSort(DeviceInfo device){
        lists.add(device);
        sortList();
    }

    /**
     * Appends all devices and sorts once, instead of re-sorting after each device.
     */
    private void addAndSortList(List<DeviceInfo> devices){
        lists.addAll(devices);
        sortList();
    }
    //=================================================video 播放列表
    public void addLiveViewData(ChannelInfo channelInfo){
        // The field is initialised at declaration and never reassigned here, so this null check
        // always passes.
        if(liveViewLists!=null){
            liveViewLists.add(channelInfo);
        }
    }
    public int getLiveViewsSize(){
        return liveViewLists==null?0:liveViewLists.size();
    }
    /**
     * Drops channels whose did is no longer in maps. Matches are collected first and removed
     * afterwards, because removing inside the for-each would throw
     * ConcurrentModificationException.
     */
    public void removeLiveViewLists(){
        if(liveViewLists.isEmpty()){
            return;
        }
        List<ChannelInfo> nullList = new ArrayList<>();
        for (ChannelInfo channel:liveViewLists) {
            if(!FList.getInstance().isLocalDevice(channel.getDid())){
                nullList.add(channel);
            }
        }
        for (ChannelInfo channel: nullList) {
            // List.remove(Object) removes only the first equal entry, but each duplicate entry is
            // also in nullList, so every copy goes.
            liveViewLists.remove(channel);
        }
    }

    //得到正在播放的did列表
    public List<DeviceInfo> getLiveViewDevLists(){
        // tempList records which dids have been seen. For channels A/0, A/1, B/0 the result is
        // [A's device, B's device], in order of first appearance.
        List<String> tempList = new ArrayList<>();
        List<DeviceInfo> dids = new ArrayList<>();
        for (ChannelInfo channel : liveViewLists) {
            if(!tempList.contains(channel.getDid())){
                tempList.add(channel.getDid());
                // This list is not pruned first, so a did that is missing from maps adds a null
                // entry to the result.
                dids.add(FList.getInstance().getDeviceInfoById(channel.getDid()));
            }
        }
        return dids;
    }

    public List<ChannelInfo> getLiveViewLists(){
        // Stale channels are pruned on every read. The shared list itself is returned, so any
        // change the caller makes alters the live-view state.
        removeLiveViewLists();
        return liveViewLists;
    }
    public void clearLiveViews(){
        if(liveViewLists!=null){
            liveViewLists.clear();
        }
    }

    /**
     * Same lookup as getDeviceInfoById. Returns null when the did is not registered in maps.
     */
    public DeviceInfo isDeviceInfo(String did){
        return maps.get(did);
    }
    public DeviceInfo getDeviceInfoById(String did){
        return maps.get(did);
    }
    /**
     * Presence is judged by the map, not the list.
     */
    public boolean isLocalDevice(String did){
        DeviceInfo deviceInfo = isDeviceInfo(did);
        return deviceInfo!=null;
    }

    /**
     * 按创建时间倒序排列
     */
    private void sortList() {
        // Sorts by create time, newest first. Passing rhs before lhs reverses the comparison, so
        // times 100, 300, 200 end up ordered 300, 200, 100. Any exception during sorting is
        // reported and the list keeps whatever order it had.
        try {
            if(lists!=null&&lists.size()>1){
                Collections.sort(lists, new Comparator<DeviceInfo>() {
                    public int compare(DeviceInfo lhs, DeviceInfo rhs) {
                        return AppHelper.compareLongs(rhs.getCreateTimeLong(),lhs.getCreateTimeLong());
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }

    }
    /**
     * Returns the backing list, not a copy. Adding to or removing from it bypasses the map.
     */
    public List<DeviceInfo> list(){
        return lists;
    }

    public HashMap<String, DeviceInfo> map(){
        return maps;
    }

    public DeviceInfo get(int position){
        // Only the upper bound is checked. A negative position still throws
        // IndexOutOfBoundsException.
        if(position>=lists.size()){
            return null;
        }
        return lists.get(position);
    }

    public void add(DeviceInfo device){
        // A did already in the map is ignored entirely, so the existing object and its state stay
        // as they are.
        if(maps.containsKey(device.getDid())){
            return;
        }
        List<DeviceInfo> tempList = new ArrayList<>();
        tempList.addAll(lists);
        lists.clear();
        // Placing the new device at the front before the stable sort means it stays ahead of any
        // existing device with the same create time.
        lists.add(device);
        lists.addAll(tempList);
        sortList();
        tempList.clear();
        maps.put(device.getDid(), device);
    }

    /**
     * A null device is ignored. For a known did, only the status is refreshed, through setState,
     * which also posts the connect-state event. The incoming object is not stored.
     */
    public void put(DeviceInfo device){
        if(device==null){
            return;
        }
        if(maps.containsKey(device.getDid())){
            setState(device.getDid(),device.getStatus());
        }else {
            maps.put(device.getDid(), device);
            addAndSort(device);
        }
    }

    /**
     * There is no duplicate check. The map entries are written after sorting and overwrite any
     * object already stored under the same did.
     */
    public void putDevices(List<DeviceInfo> devices){
        //排序,让最新的设备置于顶层
        addAndSortList(devices);
        for (DeviceInfo device : devices) {
            maps.put(device.getDid(), device);
        }
    }

    /**
     * Scans the list rather than the map, so the result can differ from isLocalDevice if the two
     * collections disagree. A device with a null did makes equals throw, the exception is
     * reported, and false is returned.
     */
    public boolean hasDevByDid(String did){
        try {
            List<DeviceInfo> deviceList = list();
            for(DeviceInfo deviceInfo:deviceList){
                if(deviceInfo.getDid().equals(did)){
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return false;
    }
    /**
     * Shared updater pattern: if the map lacks the did, the first list entry with that did is
     * updated and added back into the map. A did found in neither collection changes nothing.
     */
    public void setAPDeicice(String did, boolean isAPDevice) {
        if(maps==null){
            return;
        }
        if(!maps.containsKey(did)){
            for (DeviceInfo deviceInfo : lists){
                if (deviceInfo.getDid().equals(did)){
                    deviceInfo.isAPDevice = isAPDevice;
                    maps.put(did,deviceInfo);
                    break;
                }
            }
        }else {
            DeviceInfo deviceInfo = maps.get(did);
            deviceInfo.isAPDevice = isAPDevice;
        }
    }
    /**
     * Always scans the list and never checks the map first, so only devices present in lists are
     * updated.
     */
    public void setIrcutDeicice(String did, boolean isDoubleIrcut) {
        if(maps==null){
            return;
        }
            for (DeviceInfo deviceInfo : lists){
                if (deviceInfo.getDid().equals(did)){
                    deviceInfo.isDoubleIrcut = isDoubleIrcut;
                    maps.put(did,deviceInfo);
                    break;
                }
            }
    }
    /**
     * The map-first lookup is the same as in setAPDeicice.
     */
    public void setState(String did,int status){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setStatus(status);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setStatus(status);
            }
        }
        // Posted for every call, even when the did is unknown. Subscribers receive the did under
        // the "rxbus_dev_connect_state" key and must look the device up themselves.
        RxBus.getInstance().post("rxbus_dev_connect_state", did);
    }
    /**
     * Same lookup pattern as setAPDeicice, applied to the SD flag.
     */
    public void setSD(String did,boolean isSD){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setSd(isSD);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setSd(isSD);
            }
        }
    }


    /**
     * Same lookup pattern, applied to the validPwd field.
     */
    public void setValidPwd(String did,boolean isValidPwd){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.validPwd = isValidPwd;
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.validPwd = isValidPwd;
            }
        }
    }


    /**
     * Same lookup pattern, applied to the too-many-clients flag.
     */
    public void setTooMany(String did,boolean isTooMany){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setTooManyClient(isTooMany);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setTooManyClient(isTooMany);
            }
        }
    }

    /**
     * Scans only the list. A device that exists only in the map is not updated.
     */
    public void setDBID(String did,long id){
        if(maps!=null){
            for (DeviceInfo deviceInfo : lists){
                if (deviceInfo.getDid().equals(did)){
                    deviceInfo.DBID = id;
                    maps.put(did,deviceInfo);
                    break;
                }
            }
        }
    }
    //同步新用户名，密码，名称
    public void setDevNewInfo(String did,String nickName,String userName,String passWord){
        // Scans only the list, updates all three credentials together, and re-registers the object
        // under the same did.
        if(maps!=null){
            for (DeviceInfo deviceInfo : lists){
                if(deviceInfo.getDid().equals(did)){
                    deviceInfo.setNickName(nickName);
                    deviceInfo.setUserName(userName);
                    deviceInfo.setPassWord(passWord);
                    maps.put(did, deviceInfo);
                    break;
                }
            }
        }
    }
    //更换设备did并同步用户名，密码，名称
    public void setDevNewPortInfo(String oldDID,String nickName,String userName,String passWord,String newDID){
        // Re-keys a device under a new did. The old map key is removed before the new one is
        // added, so the object is never reachable under both. The list entry stays in place,
        // because it is the same object.
        if(maps!=null){
            for (DeviceInfo deviceInfo : lists){
                if(deviceInfo.getDid().equals(oldDID)){
                    deviceInfo.setNickName(nickName);
                    deviceInfo.setUserName(userName);
                    deviceInfo.setPassWord(passWord);
                    deviceInfo.DID = newDID;
                    // Keeps everything after the first six characters of the new did. A newDID
                    // shorter than six characters throws StringIndexOutOfBoundsException after the
                    // credentials have already been changed.
                    deviceInfo.didByProtocol = newDID.substring(6);
                    maps.remove(oldDID);
                    maps.put(newDID, deviceInfo);
                    break;
                }
            }
        }
    }
    //按位置更新设备名称，用户名，密码
    public void setCloudDevNewInfo(String did,String nickName,String userName,String passWord,int index){
        // The device is chosen by list position, not by did, and the two are not checked against
        // each other. The map entry is written under the given did even if the object at index has
        // a different one. An index out of range throws.
        if(maps!=null){
            DeviceInfo devCache = lists.get(index);
            devCache.setNickName(nickName);
            devCache.setUserName(userName);
            devCache.setPassWord(passWord);

            maps.put(did,devCache);
        }
    }
    //更新Share_attr1信息
    public void setDevShare_attr1Info(String did,String share_attr1){
        // Scans only the list and re-puts the same object under did.
        if(maps!=null){
            for (DeviceInfo deviceInfo : lists){
                if(deviceInfo.getDid().equals(did)){
                    deviceInfo.setShare_attr1Info(share_attr1);
                    maps.put(did, deviceInfo);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup pattern as setAPDeicice, applied to the mask flag.
     */
    public void setOpenMask(String did,boolean isOpenMask){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setOpenMask(isOpenMask);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setOpenMask(isOpenMask);
            }
        }
    }


    /**
     * Same lookup pattern, applied to the PTZ flag.
     */
    public void setPTZ(String did,boolean isPTZ){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setPtz(isPTZ);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setPtz(isPTZ);
            }
        }
    }

    /**
     * Same lookup pattern, applied to the two-way audio flag.
     */
    public void setTwoWayAudio(String did,boolean isTwo){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setTwoWayAudio(isTwo);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setTwoWayAudio(isTwo);
            }
        }
    }

    /**
     * Same lookup pattern, applied to the audio flag.
     */
    public void setAudio(String did,boolean isAudio){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setAudio(isAudio);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setAudio(isAudio);
            }
        }
    }


    /**
     * Same lookup pattern, applied to colour night mode.
     */
    public void setColorNight(String did,boolean isColor){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setColorNight(isColor);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setColorNight(isColor);
            }
        }
    }



    /**
     * Same lookup pattern, applied to intelligent night mode.
     */
    public void setIntelligentNight(String did,boolean isIntelligent){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setIntelligentNight(isIntelligent);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setIntelligentNight(isIntelligent);
            }
        }
    }

    /**
     * Same lookup pattern. The channel number is passed unchanged to DeviceInfo.setChannelUsed.
     */
    public void setChannelIsUsed(String did,int channel,boolean isuse){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setChannelUsed(channel, isuse);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setChannelUsed(channel, isuse);
            }
        }
    }
    /**
     * Stores channel count, type, version and model together. A positive channelSize is what lets
     * the device appear in getKnowTypeDevLists.
     */
    public void setChannelAndDevType(String did,int channelSize,String devType, String version, String model){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setChannelSize(channelSize);
                        deviceInfo.setDevType(devType);
                        deviceInfo.setVersion(version);
                        deviceInfo.setModel(model);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setChannelSize(channelSize);
                deviceInfo.setDevType(devType);
                deviceInfo.setVersion(version);
                deviceInfo.setModel(model);
            }
        }
    }

    public void setDeviceInfoV2(String did,DeviceInfoV2 dev){
        if(maps!=null){
            if(!maps.containsKey(did)){
                for (DeviceInfo deviceInfo : lists){
                    if (deviceInfo.getDid().equals(did)){
                        deviceInfo.setDeviceInfoV2(dev);
                        maps.put(did,deviceInfo);
                        break;
                    }
                }
            }else {
                DeviceInfo deviceInfo = maps.get(did);
                deviceInfo.setDeviceInfoV2(dev);
            }
        }
    }

    //设置有视频列表的did
    public void setHasVideoList(String did,DeviceVideoListInfo deviceVideoListInfo){
        // Builds a list of online channels and converts the 1-based ids to 0-based indexes. Ids
        // "1" online, "2" offline and "3" online give [0, 2]. Only the exact string "true" counts
        // as online.
        try {
            if(maps!=null){
                if(!maps.containsKey(did)){
                    for (DeviceInfo deviceInfo : lists){
                        if (deviceInfo.getDid().equals(did)){
                            List<Integer> mList = new ArrayList<>();
                            for (DeviceVideoListInfo.InputProxyChannelStatusListBean.InputProxyChannelStatusBean channel : deviceVideoListInfo.getInputProxyChannelStatusList().getInputProxyChannelStatus()){
                                if("true".equals(channel.getOnline())){
                                    // A non-numeric id throws NumberFormatException. It is caught
                                    // below and reported, and the device keeps its previous
                                    // channel list.
                                    mList.add(Integer.valueOf(channel.getId())-1);
                                }
                            }
                            deviceInfo.setHasAVchannelList(mList);
                            maps.put(did,deviceInfo);
                            break;
                        }
                    }
                }else {
                    DeviceInfo deviceInfo = maps.get(did);
                    List<Integer> mList = new ArrayList<>();
                    for (DeviceVideoListInfo.InputProxyChannelStatusListBean.InputProxyChannelStatusBean channel : deviceVideoListInfo.getInputProxyChannelStatusList().getInputProxyChannelStatus()){
                        if("true".equals(channel.getOnline())){
                            mList.add(Integer.valueOf(channel.getId())-1);
                        }
                    }
                    deviceInfo.setHasAVchannelList(mList);
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    //设置只有一个视频通道的did
    public void setHasVideoList(String did,int channel){
        // Replaces any earlier channel list with a one-element list holding the given channel,
        // which is stored as given with no index shift.
        try {
            if(maps!=null){
                if(!maps.containsKey(did)){
                    for (DeviceInfo deviceInfo : lists){
                        if (deviceInfo.getDid().equals(did)){
                            List<Integer> mList = new ArrayList<>();
                            mList.add(channel);
                            deviceInfo.setHasAVchannelList(mList);
                            maps.put(did,deviceInfo);
                            break;
                        }
                    }
                }else {
                    DeviceInfo deviceInfo = maps.get(did);
                    List<Integer> mList = new ArrayList<>();
                    mList.add(channel);
                    deviceInfo.setHasAVchannelList(mList);
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Counts list entries, which can differ from the number of map entries.
     */
    public int size(){
        return lists.size();
    }

    //=======================================delete
    public void clear(){
        // Live-view channels are not cleared here. getLiveViewLists prunes them on its next call,
        // once their dids are gone from the map.
        lists.clear();
        maps.clear();
    }
    public void deleteCloudDevice(String did){
        // An unknown did makes the lookup return null, and the overload below then throws
        // NullPointerException on getDid.
        DeviceInfo delDevInfo =getDeviceInfoById(did);
        deleteCloudDevice(delDevInfo);
    }
    public void deleteCloudDevice(DeviceInfo device){
        maps.remove(device.getDid());
        // Removes the first list entry equal to device, using DeviceInfo.equals.
        lists.remove(device);
    }
    /**
     * The caller must pass the device's current list position. Handler message 0 is sent only
     * after both collections have been updated.
     */
    public void delete(DeviceInfo device,int position,Handler handler){
        maps.remove(device.getDid());
        lists.remove(position);
        handler.sendEmptyMessage(0);
    }
    /**
     * Same as the handler variant, but instead of sending a message it also drops the did from the
     * collected-devices cache.
     */
    public void delete(DeviceInfo device,int position){
        maps.remove(device.getDid());
        lists.remove(position);

        CollectDevCache.removeCollectDevicesByDid(device.getDid());
    }

    public void deleteList(List<DeviceInfo> deviceInfoList){
        List<DeviceInfo> tempList = deviceInfoList;
        // removeAll compares entries with equals. The map and collect-cache removals then go by
        // each device's did.
        lists.removeAll(tempList);
        for (DeviceInfo device : tempList) {
            maps.remove(device.getDid());
            CollectDevCache.removeCollectDevicesByDid(device.getDid());
        }
    }

}
