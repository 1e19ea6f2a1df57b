/*
 * Creates and recreates the SQLite table for recorded positions: an auto-increment id, the car
 * number and time as text, and latitude and longitude as reals.
 */
package com.cn.sellara;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the history table from the names in Constants. The id autoincrements, so SQLite keeps
 * its counter in sqlite_sequence, which MyDBOperate.deleteRecord() resets.
 */
public class MyDBOpenHelper extends SQLiteOpenHelper {

    /**
     * Name, factory and version go straight to SQLiteOpenHelper; raising the version is what makes
     * onUpgrade run on the next open.
     */
    public MyDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names come from Constants, and onCreate runs only for a new database, so a
        // renamed column needs a version bump to reach existing installs.
        db.execSQL("create table " + Constants.TABLE_NAME + " (" + Constants.KEY_ID
                + " integer primary key autoincrement, " + Constants.CAR_NO + " text, "
                + Constants.CUR_TIME + " text, " + Constants.LATITUDE + " real, "
                + Constants.LONGITUDE + " real)");
    }

    /**
     * Recorded positions are a local cache, so an upgrade drops the table and creates it anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + Constants.TABLE_NAME);
        // The table is created again right after the drop so it exists before the open completes.
        onCreate(db);
    }
}
