/*
 * Declares insert, update and delete operations on rows given as ContentValues, addressed either
 * by row id or by a where clause with arguments.
 */
package com.instabug.library.db;

import android.content.ContentValues;

public interface DAO {

    public void update(ContentValues number, long id) throws DBException;

    public long insert(ContentValues contentValues);

    public int update(ContentValues contentValues, String where,
            String[] whereArgs);

    public void delete(long id) throws DBException;

    public int delete(String where, String[] selectionArgs);
}
