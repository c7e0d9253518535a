package com.instabug.library.db.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.instabug.library.db.DBCommand;
import com.instabug.library.model.BugReport;

/**
 * Writes one bug report's flags back to the cache on a background thread. Only the first argument
 * is used; the result is false when its row could not be updated.
 */
public class UpdateBugReportTask extends AsyncTask<BugReport, Void, Boolean> {

    private Context context;

    public UpdateBugReportTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(BugReport... bugReports) {
        return DBCommand.update(context, bugReports[0]);
    }

}
