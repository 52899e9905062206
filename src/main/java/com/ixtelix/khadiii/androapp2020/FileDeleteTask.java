/*
 * Deletes one file on a background thread and passes a success flag to an optional callback on the
 * main thread; only the first path given is used, and a missing or empty path fails.
 */
package com.ixtelix.khadiii.androapp2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it. A file
 * that is already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean isSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return false;
        }
        File file = new File(paths[0]);
        // When delete() fails because nothing was there, the exists() check still reports success;
        // a file that stays in place reports failure.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (callback != null) {
            callback.onDeleteResult(isSuccess != null && isSuccess);
        }
    }
}
