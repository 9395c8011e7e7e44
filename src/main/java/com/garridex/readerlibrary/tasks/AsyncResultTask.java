/*
 * Work that computes a result off the main thread and hands it back on the main thread:
 * createResult runs on a background executor (a shared pool for submit, or the caller's), then
 * onPostExecute gets the result through the main Looper. A createResult that throws is logged and
 * onPostExecute is not called.
 */
package com.garridex.readerlibrary.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncResultTask<T> {
    private static final String TAG = "AsyncResultTask";

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    /** Runs on a background thread. */
    protected abstract T createResult();

    /** Runs on the main thread with createResult's result; does nothing unless overridden. */
    protected void onPostExecute(T result) {
    }

    public void submit() {
        executeOnExecutor(sExecutor);
    }

    public void executeOnExecutor(Executor executor) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final T result;
            try {
                result = createResult();
            } catch (RuntimeException e) {
                Log.e(TAG, "Task failed", e);
                return;
            }
            mainHandler.post(() -> onPostExecute(result));
        });
    }
}
