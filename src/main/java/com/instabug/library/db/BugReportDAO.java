/*
 * Reads and writes the BUG_REPORTS table through the writable database of the shared
 * InstabugOpenHelper. The id-based update and delete methods throw DBException unless exactly one
 * row is affected. The where-clause forms return the raw row counts.
 */
package com.instabug.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * DAO over the BUG_REPORTS table of the shared InstabugOpenHelper.
 */
public class BugReportDAO implements DAO {

    /**
     * The bound id argument fills the single placeholder.
     */
    private static final String BY_ID = DB.BugReports.ID + " = ?";

    private SQLiteDatabase db;

    public BugReportDAO(Context context) {
        db = InstabugOpenHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
    }

    @Override
    public void update(ContentValues contentValues, long id) throws DBException {
        // A count of 0 means no row has that id. Because the clause matches the ID column, the
        // count can only be 0 or 1.
        if (update(contentValues, BY_ID, new String[] { Long.toString(id) }) != 1)
            throw new DBException("No bug report with id " + id);
    }

    @Override
    public long insert(ContentValues contentValues) {
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return db.insert(DB.BugReports.TABLE_NAME, null, contentValues);
    }

    @Override
    public int update(ContentValues contentValues, String where, String[] whereArgs) {
        return db.update(DB.BugReports.TABLE_NAME, contentValues, where, whereArgs);
    }

    @Override
    public void delete(long id) throws DBException {
        if (delete(BY_ID, new String[] { Long.toString(id) }) != 1)
            throw new DBException("No bug report with id " + id);
    }

    @Override
    public int delete(String where, String[] selectionArgs) {
        return db.delete(DB.BugReports.TABLE_NAME, where, selectionArgs);
    }
}
