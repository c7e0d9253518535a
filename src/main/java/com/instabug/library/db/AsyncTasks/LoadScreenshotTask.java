package com.instabug.library.db.AsyncTasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the screenshot file at the first path; the result is null when it cannot be read.
 */
public class LoadScreenshotTask extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... paths) {
        // A stream of our own rather than decodeFile, whose stream closing fails under Robolectric
        // on Java 17 without --add-opens java.base/java.io.
        try {
            InputStream in = new FileInputStream(paths[0]);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

}
