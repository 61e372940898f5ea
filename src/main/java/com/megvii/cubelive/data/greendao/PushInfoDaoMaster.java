/*
 * Registers DevPushInfoDao at schema version 2 on an open database and hands out sessions that
 * share its DAO configuration. The helper classes create the table on first open. DevOpenHelper
 * drops and recreates the table on any version change, which discards every stored push record.
 */
package com.megvii.cubelive.data.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 2): knows all DAOs.
 */
public class PushInfoDaoMaster extends AbstractDaoMaster {

    public static final int SCHEMA_VERSION = 2;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        DevPushInfoDao.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        DevPushInfoDao.dropTable(db, ifExists);
    }

    public static abstract class BaseOpenHelper extends DatabaseOpenHelper {

        public BaseOpenHelper(Context context, String name) {
            // This version, compared with the one recorded in the file, decides whether onUpgrade
            // runs.
            super(context, name, SCHEMA_VERSION);
        }

        public BaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate runs only for a newly created database, where the
            // table cannot exist yet.
            createAllTables(db, false);
        }

    }

    public PushInfoDaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public PushInfoDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registration builds the DaoConfig that each new session clones.
        registerDaoClass(DevPushInfoDao.class);
    }

    public static PushInfoSession createSession(Context context, String dbName) {
        // Opens through DevOpenHelper, so a file from another schema version is wiped on upgrade;
        // PushInfoDb opens its sessions through DbOpenHelper instead.
        Database db = new DevOpenHelper(context, dbName).getWritableDb();
        PushInfoDaoMaster master = new PushInfoDaoMaster(db);
        return master.newSession();
    }

    @Override
    public PushInfoSession newSession() {
        // Session scope caches loaded entities per session, so the same row loaded twice in one
        // session yields the same object.
        return new PushInfoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public PushInfoSession newSession(IdentityScopeType type) {
        return new PushInfoSession(db, type, daoConfigMap);
    }

    /**
     * Drops and recreates all tables on upgrade.
     */
    public static class DevOpenHelper extends BaseOpenHelper {

        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Tables are dropped with ifExists true and then recreated by onCreate; no rows are
            // migrated.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
