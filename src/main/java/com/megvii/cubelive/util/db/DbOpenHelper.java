/*
 * Open helper of the push-message database files (PushInfoDb). Unlike
 * PushInfoDaoMaster.DevOpenHelper it keeps the stored push records on a schema version change and
 * only creates the table when it is missing.
 */
package com.megvii.cubelive.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.megvii.cubelive.data.greendao.PushInfoDaoMaster;

import org.greenrobot.greendao.database.Database;

public class DbOpenHelper extends PushInfoDaoMaster.BaseOpenHelper {

    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        PushInfoDaoMaster.createAllTables(db, true);
    }
}
