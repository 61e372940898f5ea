/*
 * Holds the state of a form that creates or edits one limit-door entry: a name, a list of related
 * channels and a linked device, each kept in its own LiveData. The caller first picks an entry
 * with selectLimitDoor, which loads it from the JSON list stored under a shared preference key and
 * fills in the name and channels. setChannelsFromJson and setDeviceFromJson restore the other
 * parts from JSON strings. saveLimitChannel then rereads that whole list, puts the current entry
 * back at the chosen index or appends it, and commits the list as one JSON string.
 */
package com.megvii.cubelive.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.DevLinkCtrlGetInfo;
import com.megvii.cubelive.bean.LimitDoorInfo;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.prefs.UserPreferences;

import java.util.ArrayList;
import java.util.List;

public class AddLimitDoorViewModel extends AndroidViewModel {
    private static String limitDoorDataKey = "data_limit_door";
    private SavedStateHandle savedState;
    public MutableLiveData<String> nameLiveData;
    public MutableLiveData<List<LimitDoorInfo.ChannelInfoBean>> channelsLiveData;
    public MutableLiveData<DevLinkCtrlGetInfo> deviceLiveData;
    /**
     * Read once from the app's string resources and used as the camera prefix of every channel
     * title.
     */
    private String camLabel = getApplication().getString(R.string.Cam);
    /**
     * Index into the stored list, set by selectLimitDoor; it stays 0 until that method is called.
     */
    private int currentIndex;
    private LimitDoorInfo currentLimitDoor;

    public AddLimitDoorViewModel(@NonNull Application application, SavedStateHandle savedState) {
        super(application);
        nameLiveData = new MutableLiveData<>();
        channelsLiveData = new MutableLiveData<>();
        deviceLiveData = new MutableLiveData<>();
        this.savedState = savedState;
    }

    public void setChannels(List<LimitDoorInfo.ChannelInfoBean> channels) {
        channelsLiveData.setValue(channels);
    }

    public void setName(String name) {
        nameLiveData.setValue(name);
    }

    public DevLinkCtrlGetInfo getDevice() {
        return deviceLiveData.getValue();
    }

    public String getDeviceJson() {
        return JsonUtil.toJson(deviceLiveData.getValue(), 1);
    }

    public String getName() {
        return nameLiveData.getValue();
    }

    public List<LimitDoorInfo.ChannelInfoBean> getChannels() {
        return channelsLiveData.getValue();
    }

    public String getChannelsJson() {
        return JsonUtil.toJson(channelsLiveData.getValue(), 1);
    }

    /**
     * Returns true only when every required field is filled and the preference commit succeeds;
     * any exception while parsing or writing is reported and yields false.
     */
    public boolean saveLimitChannel() {
        boolean b = false;
        try {
            // 验证
            if (!hasRequiredInfo()) {
                return false;
            }
            List<LimitDoorInfo> configs = new ArrayList<>();
            String data = UserPreferences.getInstance().getScopedString("str_data_select_limit_channel");
            if (!TextUtils.isEmpty(data)) {
                configs = JsonUtil.fromJson(data, new TypeToken<List<LimitDoorInfo>>() {
                }.getType());
            }
            // An index past the end appends, otherwise the entry at that index is replaced: with
            // three stored entries, index 3 appends a fourth and index 1 overwrites the second.
            if (currentIndex > configs.size() - 1) {
                configs.add(currentLimitDoor);
            } else {
                configs.set(currentIndex, currentLimitDoor);
            }
            // The full list is written back, so every other entry survives unchanged.
            String json = JsonUtil.toJson(configs, 1);
            b = UserPreferences.getInstance().putStringCommit("str_data_select_limit_channel", json);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return b;
    }

    public void setDevice(DevLinkCtrlGetInfo deviceInfo) {
        deviceLiveData.setValue(deviceInfo);
    }

    /**
     * Same checks as hasRequiredInfo: a non-empty name, at least one channel and a device.
     */
    public boolean canSave() {
        // 验证
        return !TextUtils.isEmpty(getName())
                && getChannels() != null && getChannels().size() > 0
                && getDevice() != null;
    }

    public void setChannelsFromJson(String channelsJson) {
        // Empty input leaves the current channels as they are rather than clearing them.
        if (TextUtils.isEmpty(channelsJson)) return;
        List<LimitDoorInfo.ChannelInfoBean> item = JsonUtil.fromJson(channelsJson, new TypeToken<List<LimitDoorInfo.ChannelInfoBean>>() {
        }.getType());
        setChannels(item);
    }

    public void setDeviceFromJson(String deviceInfoJson) {
        if (TextUtils.isEmpty(deviceInfoJson)) return;
        DevLinkCtrlGetInfo item = JsonUtil.fromJson(deviceInfoJson, new TypeToken<DevLinkCtrlGetInfo>() {
        }.getType());
        setDevice(item);
    }

    public void selectLimitDoor(int index) {
        currentIndex = index;
        List<LimitDoorInfo> configs = new ArrayList<>();
        String data = UserPreferences.getInstance().getScopedString("str_data_select_limit_channel");
        if (!TextUtils.isEmpty(data)) {
            configs = JsonUtil.fromJson(data, new TypeToken<List<LimitDoorInfo>>() {
            }.getType());
        }
        // An index beyond the stored list leaves name, channels and currentLimitDoor untouched,
        // while currentIndex still takes the new value, so a later save appends at the end.
        if (configs!=null&&configs.size() > index) {
            currentLimitDoor = configs.get(index);
            setName(currentLimitDoor.getName());
            setChannels(currentLimitDoor.getRelChannelInfoList());
        }
    }

    public String getChannelTitle(int position) {
        // Needs a device to be set; device "Gate" at position 2 gives "Gate-", then the camera
        // label, then "2".
        return getDevice().getDevname()+"-"+camLabel + position;
    }

    public boolean hasRequiredInfo() {
        return !TextUtils.isEmpty(getName())&& getChannels()!= null && getChannels().size() > 0&& getDevice() != null;
    }
}
