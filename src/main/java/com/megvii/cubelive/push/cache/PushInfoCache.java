/*
 * Front end for stored push records: filtering runs the database query and keeps the result in
 * memory, while inserts run on a pool thread and then broadcast an update event so listeners can
 * re-query. A separate list of string keys grows only through addKey.
 */
package com.megvii.cubelive.push.cache;

import com.megvii.cubelive.bean.DevPushInfo;
import com.megvii.cubelive.bean.DevPushInfoFilterInfo;
import com.megvii.cubelive.push.db.PushInfoDb;
import com.megvii.cubelive.rxbus.RxBus;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;

public class PushInfoCache {

    private static PushInfoCache instance = null;
    private static boolean initialized;
    private List<DevPushInfo> pushInfos;
    private List<String> keys = new ArrayList<>();

    public static PushInfoCache getInstance() {
        if (instance == null) {
            instance = new PushInfoCache();
        }
        return instance;
    }

    /**
     * Overwrites the held list. query30DayPushInfos catches its own errors and returns an empty
     * list, so this catch only sees failures outside it, and then the previous list, possibly
     * null, is returned.
     */
    public List<DevPushInfo> filterPushInfos(DevPushInfoFilterInfo filterInfo) {
        try {
            pushInfos = PushInfoDb.query30DayPushInfos(filterInfo);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }

        return pushInfos;
    }

    public void clear() {
        pushInfos = new ArrayList<>();
    }

    public void addPushInfo(final DevPushInfo pushInfo) {
        if (pushInfo != null) {
            try {
                // This catch covers only handing the task to the pool; insertPushInfo handles
                // failures inside the task.
                ThreadPoolManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        PushInfoDb.insertPushInfo(pushInfo);
                        // Posted after the insert in the same task, so a subscriber that
                        // re-queries sees the new row.
                        RxBus.getInstance().post("rxbus_push_update", Boolean.valueOf(true));
                    }
                });
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
        }
    }

    public List<String> getKeys() {
        return keys;
    }

    public void addKey(String key) {
        if (keys == null) {
            keys = new ArrayList<>();
        }
        keys.add(key);
    }
}
