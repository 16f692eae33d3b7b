/*
 * doInBackground runs every delete and passes the combined result to onPostExecute, which forwards
 * it to the callback when one is set.
 */
package com.galravik.usaclassicrockradio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether every
 * given file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted, and the loop still tries the remaining
            // paths after a failure. Calling with no paths gives true.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
