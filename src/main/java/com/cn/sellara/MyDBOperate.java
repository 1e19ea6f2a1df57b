/*
 * Wraps the SQLite table of recorded car positions. The constructor builds a MyDBOpenHelper with
 * the shared database name and version, open() obtains the handle, and the insert, query and
 * delete methods act on the history table. open() must run before any other method, since db stays
 * null until then, and close() releases the handle.
 */
package com.cn.sellara;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class MyDBOperate {
    private final MyDBOpenHelper dbOpenHelper;
    private final Context context;
    private SQLiteDatabase db;
    
    public MyDBOperate(Context ctx){
        this.context = ctx;
        dbOpenHelper = new MyDBOpenHelper(this.context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
    }
    
    public void close(){
        db.close();
    }
    
    /**
     * Falls back to a readable handle when getWritableDatabase throws SQLiteException.
     */
    public void open()throws SQLException{
        try{
            db = dbOpenHelper.getWritableDatabase();
        }catch(SQLiteException ex1){
            Log.v("Open database exception caught", ex1.getMessage());
            db = dbOpenHelper.getReadableDatabase();
        }
    }
    
    /**
     * Returns the new row id, or -1 when the insert fails or throws.
     */
    public long insertRecord(String carNo, String curTime, float latitude, float longitude){
        long row = -1;
        try{
            ContentValues newRecord = new ContentValues();
            newRecord.put(Constants.CAR_NO, carNo);
            newRecord.put(Constants.CUR_TIME, curTime);
            newRecord.put(Constants.LATITUDE, latitude);
            newRecord.put(Constants.LONGITUDE, longitude);
            
            row = db.insert(Constants.TABLE_NAME, null, newRecord);
        }catch(SQLiteException ex){
            Log.v("Insert into database exception caught", ex.getMessage());
            return -1;
        }
        return row;
    }
    
    public Cursor queryRecord(){
        return db.query(Constants.TABLE_NAME, null, null, null, null, null, null);
    }
    
    /**
     * The cursor is moved to its first matching row before it is returned.
     */
    public Cursor queryRecord(int id){
        Cursor mCursor =
                db.query(Constants.TABLE_NAME, null, Constants.KEY_ID + "=" + id, null,
                        null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public int deleteRecord(){
        int result = db.delete(Constants.TABLE_NAME, null, null);
        // Resets the history table's AUTOINCREMENT counter in sqlite_sequence, so new ids start
        // again at 1.
        db.execSQL("update sqlite_sequence set seq = 0 where name = 'history'");
        return result;
    }
    
    public int deleteRecord(int id){
        // Deletes every row whose id is at most the given id, e.g. 5 removes all rows with ids up
        // to 5.
        return db.delete(Constants.TABLE_NAME, Constants.KEY_ID+"<="+id, null);
    }
    
    public int deleteRecord(String carNo, String curTime){
        // Values are bound as arguments; returns how many rows matched both car number and time.
        return db.delete(Constants.TABLE_NAME, Constants.CAR_NO+"=? and "+
                Constants.CUR_TIME+"=?", new String[]{carNo, curTime});
    }
}
