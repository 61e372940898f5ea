/*
 * Stores the face library list and the put-in-library log in UserPreferences as JSON strings, and
 * reads them back into typed collections through Gson type tokens. loadFaceLibraryInfo and
 * saveFaceLibraryInfo share the key str_data_face_library_info, and loadPutInLibLogs reads
 * str_data_face_putlib_log. The load methods never return null: missing or empty data, or JSON
 * that deserializes to null, gives an empty collection.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.bean.PutInLibLogInfo;
import com.megvii.cubelive.prefs.UserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FaceLibraryStore {

    /**
     * Returns a new list sorted by getTime in descending order, so the newest entries come first.
     * The sort changes only the loaded list, not what is stored.
     */
    public static List<FaceLibraryInfo> loadFaceLibraryInfo() {
        List<FaceLibraryInfo> faceLibraryInfoList = new ArrayList<FaceLibraryInfo>();

        String str_data_face_library_json = UserPreferences.getInstance().getScopedString("str_data_face_library_info");
        if (!TextUtils.isEmpty(str_data_face_library_json)) {
            faceLibraryInfoList = JsonUtil.fromJson(str_data_face_library_json, new TypeToken<List<FaceLibraryInfo>>() {
            }.getType());

            if (faceLibraryInfoList == null) {
                faceLibraryInfoList = new ArrayList<FaceLibraryInfo>();
            }
        }
        // 将list按时间逆序排列，新插入的显示在前面
        Collections.sort(faceLibraryInfoList, new Comparator<FaceLibraryInfo>() {

            @Override
            public int compare(FaceLibraryInfo lhs, FaceLibraryInfo rhs) {
                // Passing rhs before lhs reverses the order: times 100 and 200 sort as 200, 100.
                return AppHelper.compareLongs(rhs.getTime(), lhs.getTime());
            }
        });
        // sort end
        return faceLibraryInfoList;
    }

    public static boolean saveFaceLibraryInfo(List<FaceLibraryInfo> faceLibraryInfoList) {
        try {
            // The list is serialized and committed synchronously, and the commit result is
            // returned; any exception is logged and reported as false.
            String json = JsonUtil.toJson(faceLibraryInfoList, 1);

            return UserPreferences.getInstance().putStringCommit("str_data_face_library_info", json);
        } catch (Exception e) {
            LogUtil.logError("vcLog", e.getMessage());
            return false;
        }
    }

    public static BoundedQueue<PutInLibLogInfo> loadPutInLibLogs(Context context) {
        // The default is an empty queue bounded at 10 entries, used when nothing is stored or the
        // stored JSON deserializes to null.
        BoundedQueue<PutInLibLogInfo> logInfos = new BoundedQueue<>(10);

        String str_data_json = UserPreferences.getInstance().getScopedString("str_data_face_putlib_log");
        if (!TextUtils.isEmpty(str_data_json)) {
            logInfos = JsonUtil.fromJson(str_data_json, new TypeToken<BoundedQueue<PutInLibLogInfo>>() {
            }.getType());

            if (logInfos == null) {
                logInfos = new BoundedQueue<>(10);
            }
        }
        return logInfos;
    }
    
}
