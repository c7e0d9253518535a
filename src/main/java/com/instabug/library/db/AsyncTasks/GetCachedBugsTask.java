/*
 * Loads the cached bug reports from the database off the main thread and passes the list from
 * DBCommand on as the task's result.
 */
package com.instabug.library.db.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.instabug.library.db.DBCommand;
import com.instabug.library.model.BugReport;

import java.util.ArrayList;

public class GetCachedBugsTask extends AsyncTask<Void, Void, ArrayList<BugReport>> {

    private Context context;

    public GetCachedBugsTask(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<BugReport> doInBackground(Void... bugReports) {

        // Stays null if the query throws, so the result is null rather than a list when loading
        // fails.
        ArrayList<BugReport> cachedBugs = null;

        try {
            cachedBugs = DBCommand.getBugReportsCache(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cachedBugs;

    }

}
