/*
 * Converts BugReport objects to and from rows of BUG_REPORTS. Every write builds a fresh
 * BugReportDAO and maps the report through toValues, which both insert and update use. Reads query
 * the helper's readable database directly and rebuild the reports in ID order. Failures are logged
 * and turned into -1 or false instead of being thrown to callers.
 */
package com.instabug.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.instabug.library.model.BugReport;
import com.instabug.library.util.LL;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report cache: BugReport objects in and out of the BUG_REPORTS table.
 */
public class DBCommand {

    /**
     * Stores a new report and returns its row id, or -1 when the insert fails.
     */
    public static long insert(Context context, BugReport bug) {
        // Because toValues has no ID column, the bug's own id is ignored and SQLite picks the row
        // id.
        return new BugReportDAO(context).insert(toValues(bug));
    }

    /**
     * Writes the report's current id, flags and paths back to its row.
     */
    public static boolean update(Context context, BugReport bug) {
        try {
            // Overwrites every column except ID. A report whose row no longer exists makes the DAO
            // throw, and the method returns false.
            new BugReportDAO(context).update(toValues(bug), bug.getId());
            return true;
        } catch (DBException e) {
            LL.e("Instabug DBCommand", e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the report's row and the screenshot file the library saved for it.
     */
    public static boolean removeBugFromCache(Context context, BugReport bug) {
        try {
            // The row goes first. If it cannot be removed, the screenshot file is left untouched.
            new BugReportDAO(context).delete(bug.getId());
        } catch (DBException e) {
            LL.e("Instabug DBCommand", e.getMessage());
            return false;
        }
        // The boolean result of File.delete is ignored, so a file that is already gone still
        // counts as success.
        if (bug.getPhotoPath() != null)
            new File(bug.getPhotoPath()).delete();
        return true;
    }

    /**
     * Every cached report, oldest first.
     */
    public static ArrayList<BugReport> getBugReportsCache(Context context) {
        ArrayList<BugReport> bugs = new ArrayList<BugReport>();
        Cursor c = InstabugOpenHelper.getInstance(context.getApplicationContext()).getReadableDatabase()
                .query(DB.BugReports.TABLE_NAME, null, null, null, null, null, DB.BugReports.ID);
        try {
            while (c.moveToNext()) {
                // Column values map to the constructor in order: id, JSON, server bug id, sent,
                // file flag, file path, photo flag, image path.
                bugs.add(new BugReport(
                        c.getLong(c.getColumnIndexOrThrow(DB.BugReports.ID)),
                        new JSONObject(c.getString(c.getColumnIndexOrThrow(DB.BugReports.JSON))),
                        c.getLong(c.getColumnIndexOrThrow(DB.BugReports.BUG_ID)),
                        c.getInt(c.getColumnIndexOrThrow(DB.BugReports.SENT)),
                        c.getInt(c.getColumnIndexOrThrow(DB.BugReports.FILE_UPLOADED)),
                        c.getString(c.getColumnIndexOrThrow(DB.BugReports.FILE_PATH)),
                        c.getInt(c.getColumnIndexOrThrow(DB.BugReports.PHOTO_UPLOADED)),
                        c.getString(c.getColumnIndexOrThrow(DB.BugReports.IMAGE_PATH))));
            }
        } catch (JSONException e) {
            // A row with unparsable JSON ends the loop. The reports read before it are returned,
            // and the rows after it are not.
            LL.e("Instabug DBCommand", "Unreadable report: " + e.getMessage());
        } finally {
            // Closes the cursor on every path, including the JSON error.
            c.close();
        }
        return bugs;
    }

    /**
     * Leaves ID out so the same values serve both for insert and for updating by id.
     */
    private static ContentValues toValues(BugReport bug) {
        ContentValues values = new ContentValues();
        values.put(DB.BugReports.JSON, bug.getBugDetails().toString());
        values.put(DB.BugReports.BUG_ID, bug.getBugID());
        values.put(DB.BugReports.SENT, bug.getSent());
        values.put(DB.BugReports.FILE_UPLOADED, bug.getFileUploaded());
        values.put(DB.BugReports.FILE_PATH, bug.getFilePath());
        values.put(DB.BugReports.PHOTO_UPLOADED, bug.getPhotoUploaded());
        values.put(DB.BugReports.IMAGE_PATH, bug.getPhotoPath());
        return values;
    }
}
