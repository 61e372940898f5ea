/*
 * Tracks which camera channels, across devices, are picked for a limit door, with at most four at
 * once. The picks live in selectedChannels, with selectedCount kept in step by hand. The same list
 * is published through a saved-state LiveData after each change. The list is filled from JSON,
 * from an entry of the limit-door list stored under a shared preference key, or one channel at a
 * time by toggleChannel.
 */
package com.megvii.cubelive.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.DevLinkCtrlGetInfo;
import com.megvii.cubelive.bean.LimitDoorInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.LinkCtrlInfo;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.prefs.UserPreferences;

import java.util.ArrayList;
import java.util.List;

public class RelevanceChannelViewModel extends AndroidViewModel {

    private static String selectBeanKey = "data_select_bean";
    private static String selectCtrlBeanKey = "data_select_ctrl_bean";
    private int selectedCount = 0;
    private String camLabel = getApplication().getString(R.string.Cam);
    private List<LimitDoorInfo.ChannelInfoBean> selectedChannels = new ArrayList<>();
    /**
     * Holds a single channel; getSelectedJson serializes this one, while getSelectedChannelsJson
     * serializes the whole picked list.
     */
    public MutableLiveData<LimitDoorInfo.ChannelInfoBean> selectedChannelLiveData = new MutableLiveData<>();
    private DevLinkCtrlGetInfo ctrlInfo = new DevLinkCtrlGetInfo("", "", null);
    private SavedStateHandle savedState;

    public RelevanceChannelViewModel(@NonNull Application application, SavedStateHandle savedState) {
        super(application);
        // Only a fresh handle gets a new empty list; a restored handle keeps what it saved under
        // this key.
        if (!savedState.contains(selectBeanKey)) {
            selectedChannels = new ArrayList<>();
            savedState.set(selectBeanKey, selectedChannels);
            selectedCount = 0;
        } else {
            List<LimitDoorInfo.ChannelInfoBean> restored = savedState.get(selectBeanKey);
            if (restored != null) {
                selectedChannels = restored;
                selectedCount = restored.size();
            }
        }
        this.savedState = savedState;
    }

    public void setDeviceIdentity(String newDid, String newChName, LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean channelInfo) {
        ctrlInfo.setDid(newDid);
        ctrlInfo.setDevname(newChName);
    }

    public MutableLiveData<List<LimitDoorInfo.ChannelInfoBean>> getSelectedLiveData() {
        return savedState.getLiveData(selectBeanKey);
    }

    public String getSelectedJson() {
        return JsonUtil.toJson(selectedChannelLiveData.getValue(), 1);
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public String getSelectedChannelsJson() {
        return JsonUtil.toJson(selectedChannels, 1);
    }

    public boolean canSelectMore() {
        // The cap is four: with four picked, toggling a new channel is ignored.
        return selectedCount < 4;
    }

    /**
     * Only picks whose device id equals did are included, each as the camera label followed by its
     * channel number.
     */
    public List<String> getChannelNames(String did) {
        List<String> channelNames = new ArrayList<>();
        for (LimitDoorInfo.ChannelInfoBean channelInfo : selectedChannels) {
            if (did.equals(channelInfo.getDid())) {
                channelNames.add(camLabel + channelInfo.getChannel());
            }
        }
        return channelNames;
    }

    public void setCtrlInfoFromJson(String ctrlInfoJson) {
        if (!TextUtils.isEmpty(ctrlInfoJson)) {
            ctrlInfo = JsonUtil.fromJson(ctrlInfoJson, new TypeToken<DevLinkCtrlGetInfo>() {
            }.getType());
        }
    }

    /**
     * Empty input keeps the current list; the count is then recomputed, and an empty or null
     * result sets it to zero without publishing anything.
     */
    public void setSelectedFromJson(String selectedJson) {
        if (!TextUtils.isEmpty(selectedJson)) {
            selectedChannels = JsonUtil.fromJson(selectedJson, new TypeToken<List<LimitDoorInfo.ChannelInfoBean>>() {
            }.getType());
        }

        if (selectedChannels != null && selectedChannels.size() > 0) {
            selectedCount = selectedChannels.size();
            getSelectedLiveData().setValue(selectedChannels);
        } else {
            selectedCount = 0;
        }
    }

    /**
     * A pick equal to an existing one is removed and the method returns at once, so the loop never
     * goes on after the list changes. Otherwise the new pick is added if under the cap. With four
     * picked, toggling one of them leaves three.
     */
    public void toggleChannel(String did, int channel, String channelName) {
        LimitDoorInfo.ChannelInfoBean channelInfo = new LimitDoorInfo.ChannelInfoBean(did, channel, channelName);
        for (LimitDoorInfo.ChannelInfoBean channelInfoBean : selectedChannels) {
            if (channelInfo.equals(channelInfoBean)) {
                selectedChannels.remove(channelInfo);
                selectedCount--;
                // The same list object is set again, so observers receive the changed list.
                getSelectedLiveData().setValue(selectedChannels);
                return;
            }
        }
        if (!canSelectMore()) return;
        selectedChannels.add(channelInfo);
        selectedCount++;
        getSelectedLiveData().setValue(selectedChannels);
    }

    public List<DeviceInfo> getDevices() {
        return FList.getInstance().list();
    }

    public List<String> getChannelLabels(DeviceInfo deviceInfo) {
        List<String> labels = new ArrayList<>();
        try {
            // Labels are numbered from zero, so three channels give the label followed by 0, 1 and
            // 2; on an exception the labels built so far are returned.
            for (int i = 0; i < deviceInfo.getChannelSize(); i++) {
                labels.add(camLabel + i);
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return labels;
    }

    public void selectLimitDoor(int position) {
        List<LimitDoorInfo> configs = new ArrayList<>();
        String data = UserPreferences.getInstance().getScopedString("str_data_select_limit_channel");
        if (!TextUtils.isEmpty(data)) {
            configs = JsonUtil.fromJson(data, new TypeToken<List<LimitDoorInfo>>() {
            }.getType());
        }
        if (configs != null && configs.size() > position) {
            // The picks become the stored entry's own list and the count follows its size; an
            // index past the end changes nothing.
            selectedChannels = configs.get(position).getRelChannelInfoList();
            selectedCount = selectedChannels.size();
            getSelectedLiveData().setValue(selectedChannels);
        }
    }

    public String getPlaceholder(String did) {
        return "";
    }

}
