/*
 * Opens the instabugdb SQLite database at version 2 through one shared helper. On first open it
 * creates the bug report table from SQL read out of a raw resource. Upgrades only log the version
 * change.
 */
package com.instabug.library.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.instabug.library.util.LL;
import com.instabug.library.util.RawUtil;

public class InstabugOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "instabugdb";
    private Context mContext;
    private static InstabugOpenHelper mInstance = null;
    private static final int CURRENT_VERSION = 2;

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static InstabugOpenHelper getInstance(Context c) {
        if (mInstance == null)
        	mInstance = new InstabugOpenHelper(c);
        return mInstance;
    }

    private InstabugOpenHelper(Context context) {
        super(context, DB_NAME, null, CURRENT_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LL.d("SQLiteOpenHelper", "OnCreate");
        try {
            db.beginTransaction();

            // to create tables
            Resources resources = mContext.getResources();
            // The raw resource is looked up by name in the package of the stored context.
            int rawName = resources.getIdentifier("create_bugreports_table", "raw", mContext.getPackageName());
            String createTableSql = RawUtil.getRawAsString(mContext, rawName);

            // On any failure the exception is printed and the transaction ends without being
            // marked successful, which rolls back the table creation.
            db.execSQL(createTableSql);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LL.d("SQLiteOpenHelper", "OnUpgrade from " + oldVersion + " to " + newVersion);
    }
}
