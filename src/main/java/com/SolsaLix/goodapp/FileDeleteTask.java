/*
 * Deletes each given path on an AsyncTask worker thread, then tells the callback on the main
 * thread whether every deletion succeeded.
 */
package com.SolsaLix.goodapp;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and answers on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every later path after one fails.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
