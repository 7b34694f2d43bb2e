/*
 * Only paths[0] is deleted and any others are ignored; File.delete returns false for a missing
 * file or a non-empty directory. A cancelled task never calls back, as AsyncTask then skips
 * onPostExecute.
 */
package com.wellator.hamod8;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute() in the background, then tells the callback on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
