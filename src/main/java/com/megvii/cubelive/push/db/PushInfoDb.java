/*
 * Stores and reads push records through greenDAO sessions on SQLite files, and every insert, query
 * and delete goes to the per-user session. Each read first purges rows older than 30 days. It then
 * turns an optional filter into WhereCondition objects: a time range, a type list, and a
 * hand-built OR of device/channel groups whose placeholders and bind values are kept in matching
 * order. Errors are logged through LogUtil and become empty results instead of being thrown.
 */
package com.megvii.cubelive.push.db;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.bean.DevPushInfo;
import com.megvii.cubelive.bean.DevPushInfoFilterInfo;
import com.megvii.cubelive.data.greendao.DevPushInfoDao;
import com.megvii.cubelive.data.greendao.PushInfoDaoMaster;
import com.megvii.cubelive.data.greendao.PushInfoSession;
import com.megvii.cubelive.util.CollectionUtils;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.db.DbOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.internal.SqlUtils;
import org.greenrobot.greendao.query.WhereCondition;

public class PushInfoDb {

    public static final int INVALID_DB_TYPE = -1001;
    /**
     * Both sessions are opened when the class is first loaded, which reads preferences and opens
     * the database files on whichever thread first touches this class.
     */
    private static PushInfoSession sharedSession = getDaoSession(1001);
    private static PushInfoSession userSession = getDaoSession(1002);

    /**
     * Type 1001 opens the fixed file "cubelive.db", and 1002 opens a file named after the user id
     * stored in default preferences. Each call builds a new open helper and session rather than
     * reusing one.
     */
    public static PushInfoSession getDaoSession(int dbType) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        String dbName = "";
        String userId = sharedPreferences.getString("user_id", "");

        LogUtil.logDebug("vcLog_db_", "==== getDaoSession ====" + "\ndbType:" + dbType + "\nuserId:"+userId);

        if (dbType == 1001) {
            dbName = "cubelive.db";
        } else if (dbType == 1002) {
            dbName = userId + ".db";
            // With no stored user id, a flag is recorded in preferences; commit writes it
            // synchronously before the database is opened.
            if ("".equals(userId)) {
                PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance())
                        .edit()
                        .putBoolean("bool_is_retry_newdb", true)
                        .commit();
            }
        }

        DbOpenHelper kesOpenHelper = new DbOpenHelper(MyApplication.getInstance(), dbName, null);
        SQLiteDatabase dataBase = kesOpenHelper.getWritableDatabase();
        PushInfoDaoMaster mDaoMaster = new PushInfoDaoMaster(dataBase);
        return mDaoMaster.newSession();
    }

    /**
     * Re-reads the stored user id and replaces the session used by every insert, query and delete
     * below, so it is needed after that id changes.
     */
    public static void resetUserSession() {
        PushInfoSession oldSession = userSession;
        userSession = getDaoSession(1002);
        if (oldSession != null) {
            oldSession.getDatabase().close();
        }
    }

    /**
     * Returns null rather than an empty array when no filter applies, and query30DayPushInfos uses
     * that to choose the query without extra conditions. An exception while building keeps the
     * conditions gathered before it.
     */
    private static WhereCondition[] buildWhereCondition(DevPushInfoFilterInfo filterInfo) {
        LogUtil.logDebug("vcLog_db_", "==== getWhereCondition ====");
        List<WhereCondition> conditions = new ArrayList<>();

        try {
            if (filterInfo != null) {
                // The range is used only when both bounds are positive and ordered; for example,
                // start 100 with end 50 adds no time condition.
                if (filterInfo.getStartTime() > 0 && filterInfo.getEndTime() > 0 && filterInfo.getEndTime() >= filterInfo.getStartTime()) {
                    WhereCondition whereCondition = DevPushInfoDao.Properties.time.between(filterInfo.getStartTime(), filterInfo.getEndTime());
                    conditions.add(whereCondition);
                    LogUtil.logDebug("vcLog_db_", "==== getWhereCondition 111 ====\nwhereCondition:" + whereCondition.toString());
                }

                if (!CollectionUtils.isEmpty(filterInfo.getChooseTypeList())) {

                    // Copying keeps the added type out of the caller's list, so repeated queries
                    // with the same filter do not keep growing it.
                    List<Integer> chooseTypeList = new ArrayList<>();
                    chooseTypeList.addAll(filterInfo.getChooseTypeList());
                    // Selecting type 21 also matches rows of type 100.
                    if (chooseTypeList.contains(21)) {
                        chooseTypeList.add(Integer.valueOf(100));
                    }
                    WhereCondition whereCondition = DevPushInfoDao.Properties.type.in(chooseTypeList);
                    conditions.add(whereCondition);
                    LogUtil.logDebug("vcLog_db_", "==== getWhereCondition 222 ====\nwhereCondition:" + whereCondition.toString() + "\nchooseTypeList:" + chooseTypeList.toString());
                }

                if (filterInfo.getChooseSouceMap() != null) {
                    // One "(DID = ? AND CHANNEL IN (...))" group per device, joined with OR
                    StringBuilder condition = new StringBuilder();
                    final List<Object> values = new ArrayList<>();
                    condition.append("(");

                    // Example: an entry "d1" mapped to [1, 2] appends "(DID = ? AND CHANNEL IN
                    // (?,?)) OR " and adds d1, 1, 2 to values. The key goes first so bind values
                    // line up with the placeholders from left to right. Entries with a null or
                    // empty list are skipped.
                    for (Map.Entry<?, ? extends List<?>> item : filterInfo.getChooseSouceMap().entrySet()) {
                        if (item.getValue() != null && item.getValue().size() > 0) {
                            condition.append("(" + DevPushInfoDao.Properties.did.columnName + " = ? AND " + DevPushInfoDao.Properties.channel.columnName + buildInClause(item.getValue().toArray()) + ") OR ");
                            values.add(item.getKey());
                            values.addAll(item.getValue());
                            LogUtil.logDebug("vcLog_db_", "==== getWhereCondition 333 ====\ncondition:" + condition);
                        }
                    }
                    // A length above 1 means at least one group followed the opening bracket. The
                    // trailing " OR " is cut and the bracket closed, which gives "((DID = ? AND
                    // CHANNEL IN (?,?)))" for the example above.
                    if (condition.length() > 1) {
                        final String clause = condition.substring(0, condition.lastIndexOf(" OR ")) + ")";
                        // Custom condition that supplies its SQL text and its bind values
                        // together, so greenDAO appends both in the same position among the other
                        // conditions.
                        conditions.add(new WhereCondition() {
                            @Override
                            public void appendTo(StringBuilder builder, String tableAlias) {
                                builder.append(clause);
                            }

                            @Override
                            public void appendValuesTo(List<Object> list) {
                                list.addAll(values);
                            }
                        });
                    }

                }
            }
        } catch (Exception e) {

        }

        if (conditions.size() > 0) {
            return conditions.toArray(new WhereCondition[conditions.size()]);
        }
        return null;
    }

    public static void insertPushInfo(DevPushInfo pushInfo) {
        try {
            LogUtil.logDebug("vcLog_db_", "==== addPushInfo ====");
            userSession.getDevPushInfoDao().insert(pushInfo);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    public static List<DevPushInfo> queryAllPushInfos() {
        List<DevPushInfo> pushInfoList = new ArrayList<>();
        try {
            LogUtil.logDebug("vcLog_db_", "==== getPushInfoList ====");
            pushInfoList = userSession.getDevPushInfoDao()
                    .queryBuilder()
                    .orderDesc(DevPushInfoDao.Properties.time)
                    .list();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return pushInfoList;
    }

    public static List<DevPushInfo> query30DayPushInfos(DevPushInfoFilterInfo filterInfo) {
        List<DevPushInfo> pushInfoList = new ArrayList<>();
        try {
            LogUtil.logDebug("vcLog_db_", "==== get30DayPushInfoList ====");
            Calendar c = Calendar.getInstance();
            // The cutoff is 30 calendar days before now, in epoch milliseconds. Rows at or before
            // it are deleted first, so the query that follows only has to keep rows strictly after
            // it.
            c.add(Calendar.DAY_OF_YEAR, -30);
            long time = c.getTime().getTime();
            PushInfoDb.delete30DayPushInfos(time);
            WhereCondition[] whereConditions = buildWhereCondition(filterInfo);
            if (whereConditions == null) {
                LogUtil.logDebug("vcLog_db_", "==== get30DayPushInfoList 111 ====");
                pushInfoList = userSession.getDevPushInfoDao()
                        .queryBuilder()
                        .where(DevPushInfoDao.Properties.time.gt(time))
                        .orderDesc(DevPushInfoDao.Properties.time)
                        .list();
            } else {
                LogUtil.logDebug("vcLog_db_", "==== get30DayPushInfoList 222 ====");
                // The time condition is always applied, the filter conditions are ANDed with it,
                // and results come newest first.
                pushInfoList = userSession.getDevPushInfoDao()
                        .queryBuilder()
                        .where(DevPushInfoDao.Properties.time.gt(time), whereConditions)
                        .orderDesc(DevPushInfoDao.Properties.time)
                        .list();
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return pushInfoList;
    }

    /**
     * With three arguments this yields " IN (?,?,?)". Only the count is used; the caller binds the
     * values separately.
     */
    public static String buildInClause(Object... bindArgs) {
        String str = " IN (";
        final StringBuilder builder = new StringBuilder(str);
        SqlUtils.appendPlaceholders(builder, bindArgs.length).append(')');
        return builder.toString();
    }

    /**
     * Loads the matching entities and deletes them in one transaction; nothing is deleted when
     * none match.
     */
    public static void delete30DayPushInfos(long time) {
        try {
            LogUtil.logDebug("vcLog_db_", "==== delete30DayPushInfoList ====");
            List<DevPushInfo> list = userSession.getDevPushInfoDao()
                    .queryBuilder()
                    .where(DevPushInfoDao.Properties.time.le(time))
                    .list();
            if (list != null && list.size() > 0) {
                LogUtil.logDebug("vcLog_db_", "==== delete30DayPushInfoList 111====\nsize:" + list.size() + "\ndevPushInfo:"+list.get(0));
                userSession.getDevPushInfoDao().deleteInTx(list);
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }
}
