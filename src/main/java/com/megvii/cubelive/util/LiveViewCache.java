/*
 * Saves the live-view layout and its channel list as one JSON string in UserPreferences, and reads
 * it back.
 */
package com.megvii.cubelive.util;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.bean.LiveViewDataInfo;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.model.ChannelInfo;

import java.util.List;

public class LiveViewCache {

  /**
   * 缓存显示布局及其对应的通道信息
   *
   * @param layout
   * @param monitorInfos
   */
  public static void saveLiveViewData(int layout, List<ChannelInfo> monitorInfos) {
    try {
      LiveViewDataInfo liveViewDataInfo = new LiveViewDataInfo(layout, monitorInfos);
      String jsonData = JsonUtil.toJson(liveViewDataInfo, 1);
      // Replaces any saved layout; a failure to convert or store is ignored and leaves the old
      // value.
      UserPreferences.getInstance().putStringCommit("str_data_live_view_list", jsonData);
    } catch (Exception e) {

    }
  }

  public static LiveViewDataInfo getLiveViewData() {
    try {
      String strLiveInfo = UserPreferences.getInstance().getScopedString("str_data_live_view_list");
      // Nothing stored or a parse failure gives null, so callers must handle having no saved
      // layout.
      if (!TextUtils.isEmpty(strLiveInfo)) {
        LiveViewDataInfo data = JsonUtil.fromJson(strLiveInfo, new TypeToken<LiveViewDataInfo>() {
        }.getType());
        return data;
      }
    } catch (Exception e) {

    }
    return null;
  }
}
