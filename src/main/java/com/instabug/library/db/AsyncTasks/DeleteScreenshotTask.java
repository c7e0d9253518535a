package com.instabug.library.db.AsyncTasks;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the screenshot file at the first path, if there is one.
 */
public class DeleteScreenshotTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... paths) {
        return paths[0] != null && new File(paths[0]).delete();
    }

}
