/*
 * Opens the local device database file, which holds one "device" table for devices added while
 * not logged in. Each row keeps the nickname, DID, device user and password, viewer account and
 * password, event-notification value, channel, a snapshot and the ask-format-SD-card flag, keyed by
 * an auto-incrementing _id that becomes the device's DBID.
 */
package com.megvii.cubelive.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.megvii.cubelive.util.LogUtil;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "IOTCamViewer.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE_DEVICE = "device";
    public static final String CREATE_TABLE_SQL = "create table device (_id integer primary key autoincrement, dev_nickname text, dev_uid text, dev_name text, dev_pwd text, view_acc text, view_pwd text, event_notification integer, camera_channel integer, snapshot blob, ask_format_sdcard integer default 1)";

    public DatabaseHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try {
            db.execSQL(CREATE_TABLE_SQL);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * The caller reads the device table through the returned database and closes it.
     */
    public SQLiteDatabase openDatabase()
    {
        return getWritableDatabase();
    }

    /**
     * Returns the new row's _id, or -1 when the insert failed.
     */
    public long addDevice(String nickname, String did, String name, String pwd, String viewAccount, String viewPwd, int eventNotification, int channel)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = deviceValues(did, nickname, name, pwd, viewAccount, viewPwd, eventNotification, channel);
        long id = db.insert(TABLE_DEVICE, null, values);
        db.close();
        return id;
    }

    public void updateDevice(long dbId, String did, String nickname, String name, String pwd, String viewAccount, String viewPwd, int eventNotification, int channel)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = deviceValues(did, nickname, name, pwd, viewAccount, viewPwd, eventNotification, channel);
        db.update(TABLE_DEVICE, values, "_id = ?", new String[]{String.valueOf(dbId)});
        db.close();
    }

    public void deleteDevice(String did)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DEVICE, "dev_uid = ?", new String[]{did});
        db.close();
    }

    private ContentValues deviceValues(String did, String nickname, String name, String pwd, String viewAccount, String viewPwd, int eventNotification, int channel)
    {
        ContentValues values = new ContentValues();
        values.put("dev_nickname", nickname);
        values.put("dev_uid", did);
        values.put("dev_name", name);
        values.put("dev_pwd", pwd);
        values.put("view_acc", viewAccount);
        values.put("view_pwd", viewPwd);
        values.put("event_notification", eventNotification);
        values.put("camera_channel", channel);
        return values;
    }
}
