/*
 * Removes one bug report from the local cache on a background thread and reports whether DBCommand
 * deleted it.
 */
package com.instabug.library.db.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.instabug.library.db.DBCommand;
import com.instabug.library.model.BugReport;

public class DeleteBugReportTask extends AsyncTask<BugReport, Void, Boolean> {

    private Context context;
    
    public DeleteBugReportTask(Context context){
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(BugReport... bugReports) {
        
        boolean deleted = false;

        // Only the first argument is used; a null report, or any exception from the delete, leaves
        // the result false.
        if (bugReports[0] != null) {
            
            try {
                deleted = DBCommand.removeBugFromCache(context, bugReports[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return deleted;

    }

}
