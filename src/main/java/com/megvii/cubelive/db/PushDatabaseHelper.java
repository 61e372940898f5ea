/*
 * Opens the push database file and, when the file is first created, builds a single push table.
 * Each row pairs a device DID and nickname with a channel number, alarm type and time text, keyed
 * by an auto-incrementing ID.
 */
package com.megvii.cubelive.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.megvii.cubelive.util.LogUtil;

public class PushDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "IOTCamViewer_push.db";
    private static final int DB_VERSION = 1;
    public static final String CREATE_TABLE_SQL = "create table push (ID integer primary key autoincrement, DID text, NICKNAME text, CHANNELNO integer, ALARMTYPE text, TIME text)";

    public PushDatabaseHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // A failure here is only reported, not rethrown, so the helper's open continues past it.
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
}
