/*
 * Deletes the path passed to execute on a background thread. The callback receives File.delete's
 * result on the main thread.
 */
package com.Telsato.Songofflinemusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only paths[0] is used; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean successful) {
        if (callback != null) {
            callback.onComplete(successful);
        }
    }
}
