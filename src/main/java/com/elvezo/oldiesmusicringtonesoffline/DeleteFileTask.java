/*
 * Calls File.delete for each path on a background thread and reports on the main thread whether
 * every delete succeeded.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told whether every file was deleted.
     */
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= keeps the loop going after a failed delete, so every path is tried; one
            // failure makes the result false, and with no paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
