/*
 * An AsyncResultTask without a result: doTask runs on a background thread, then onPostExecute()
 * on the main thread.
 */
package com.garridex.readerlibrary.tasks;

public abstract class StatelessAsyncTask extends AsyncResultTask<Void> {

    /** Runs on a background thread. */
    protected abstract void doTask();

    /** Runs on the main thread after doTask; does nothing unless overridden. */
    protected void onPostExecute() {
    }

    @Override
    protected final Void createResult() {
        doTask();
        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        onPostExecute();
    }
}
