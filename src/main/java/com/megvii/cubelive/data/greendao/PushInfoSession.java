/*
 * Holds the push-record DAO for one session, built from the master's configuration map but with
 * its own identity scope.
 */
package com.megvii.cubelive.data.greendao;

import com.megvii.cubelive.bean.DevPushInfo;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class PushInfoSession extends AbstractDaoSession {

    private final DaoConfig devPushInfoDaoConfig;

    private final DevPushInfoDao devPushInfoDao;

    public PushInfoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives each session a separate entity cache; without it, sessions from the same
        // master would share cached objects.
        devPushInfoDaoConfig = daoConfigMap.get(DevPushInfoDao.class).clone();
        devPushInfoDaoConfig.initIdentityScope(type);

        devPushInfoDao = new DevPushInfoDao(devPushInfoDaoConfig, this);

        registerDao(DevPushInfo.class, devPushInfoDao);
    }

    public void clear() {
        // Empties only the cached entities; rows in the database are untouched.
        devPushInfoDaoConfig.clearIdentityScope();
    }

    public DevPushInfoDao getDevPushInfoDao() {
        return devPushInfoDao;
    }

}
