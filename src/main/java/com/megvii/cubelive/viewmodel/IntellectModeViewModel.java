/*
 * Reads and edits the list of limit-door entries kept as one JSON string under a shared preference
 * key. loadLimitDoors parses that string into the cached list. removeLimitDoor deletes one entry
 * by position, commits the shortened list and returns it. The constructor also seeds the
 * saved-state handle with a stored count.
 */
package com.megvii.cubelive.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.SavedStateHandle;

import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.bean.LimitDoorInfo;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.prefs.UserPreferences;

import java.util.ArrayList;
import java.util.List;

public class IntellectModeViewModel extends AndroidViewModel {
    private static String saveDataNameKey = "save_shp_data_name";
    private static String limitDoorKey = "key_limit_door";
    private List<LimitDoorInfo> limitDoors;
    private List<String> items = new ArrayList<>();
    private SavedStateHandle savedState;

    public IntellectModeViewModel(@NonNull Application application, SavedStateHandle savedState) {
        super(application);
        // The count is read from preferences only when the handle does not already hold it, so a
        // restored handle keeps its own value.
        if (!savedState.contains(limitDoorKey)) {
            int size = UserPreferences.getInstance().getIntDefaultZero(limitDoorKey);
            savedState.set(limitDoorKey, size);
        }
        this.savedState = savedState;
    }

    public List<LimitDoorInfo> loadLimitDoors() {
        // With no stored string the result is an empty list rather than null.
        List<LimitDoorInfo> configs = new ArrayList<>();
        String data = UserPreferences.getInstance().getScopedString("str_data_select_limit_channel");
        if (!TextUtils.isEmpty(data)) {
            configs = JsonUtil.fromJson(data, new TypeToken<List<LimitDoorInfo>>() {
            }.getType());
        }
        limitDoors = configs;
        return limitDoors;
    }

    /**
     * Each call appends twenty more items to the same list, so two calls give forty.
     */
    public List<String> createTestItems() {
        for (int i = 0; i < 20; i++) {
            items.add("test" + i);
        }
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    /**
     * Position must be a valid index into the stored list; with nothing stored, nothing is written
     * and an empty list comes back.
     */
    public List<LimitDoorInfo> removeLimitDoor(int position) {
        List<LimitDoorInfo> configs = new ArrayList<>();
        String data = UserPreferences.getInstance().getScopedString("str_data_select_limit_channel");
        if (!TextUtils.isEmpty(data)) {
            configs = JsonUtil.fromJson(data, new TypeToken<List<LimitDoorInfo>>() {
            }.getType());
            // A stored string that parses to null gives an empty list and writes nothing.
            if (configs == null) {
                limitDoors = new ArrayList<>();
                return limitDoors;
            } else {
                configs.remove(position);
                String json = JsonUtil.toJson(configs, 1);
                UserPreferences.getInstance().putStringCommit("str_data_select_limit_channel", json);
            }
        }
        limitDoors = configs;
        return limitDoors;
    }
}
