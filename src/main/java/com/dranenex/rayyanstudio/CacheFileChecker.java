package com.dranenex.rayyanstudio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cache file off the main thread and reports whether it is gone.
 */
public class CacheFileChecker extends AsyncTask<String, Void, Boolean> {
    public interface FileCheckListener {
        void onFinished(boolean wasDeleted);
    }

    private final FileCheckListener listener;

    public CacheFileChecker(FileCheckListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean wasDeleted) {
        listener.onFinished(wasDeleted);
    }
}
