/*
 * A started service that runs one import or export of launcher data at a time on an AsyncTask.
 * onStartCommand picks the job from the intent action. The export path resolves the target file,
 * then writes tapestries to it in the background. Both jobs finish through doneTask, which clears
 * the busy flag, broadcasts FINISHED_ACTION and stops the service.
 */
package com.garridex.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherProvider;
import com.garridex.launcher.helpers.LauncherImportExportHelper;

import java.io.File;

public class ImportExportService extends Service {

    public static final String UNIQUE_EXPORT_ACTION = "com.garridex.launcher.action.UNIQUE_EXPORT";

    public static final String EXPORT_ACTION = "com.garridex.launcher.action.EXPORT";

    public static final String IMPORT_ACTION = "com.garridex.launcher.action.IMPORT";
    public static final String FINISHED_ACTION = "com.garridex.launcher.action.IMPORT_EXPORT_COMPLETE";

    public static final String PERMISSION = "com.android.launcher.permission.IMPORT_EXPORT";
    public static final String TAP_FILE_PATH = "TAP_FILE_PATH";
    
    private static final String TAG = "ImportExportService";

    /**
     * Only onStartCommand and onPostExecute touch this flag, and both run on the main thread, so
     * the check and the set cannot interleave.
     */
    private boolean mRunning;

    public ImportExportService() {
        mRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            // A sticky restart carries no job, so there is nothing to do.
            stopSelf(startId);
            return START_STICKY;
        }
        Log.d(TAG, "onStartCommand: " + intent.getAction() + " running: " + mRunning);
        // A request that arrives while a job is running is logged and dropped, not queued, and no
        // completion broadcast is sent for it.
        if (mRunning) {
            Log.e(TAG, "Could not perform action " + intent.getAction() + ", already doing something.");
        } else if (EXPORT_ACTION.equals(intent.getAction()) || UNIQUE_EXPORT_ACTION.equals(intent.getAction())) {
        	// Both export actions take this path. The boolean records whether the action was
        	// UNIQUE_EXPORT_ACTION.
        	exportTapestriesToTapFile(intent, UNIQUE_EXPORT_ACTION.equals(intent.getAction()));
        } else if (IMPORT_ACTION.equals(intent.getAction())) {
        	mRunning = true;
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    LauncherProvider provider = LauncherModel.getLauncherProvider(ImportExportService.this);
                    provider.loadDefaultFavoritesIfNecessary();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    doneTask();
                }
            };
            task.execute();
        }
        // START_STICKY is returned for every action, including a dropped request.
        return START_STICKY;
    }

	private void exportTapestriesToTapFile(final Intent intent, final boolean isUniqueExport) {
		mRunning = true;
		final File backup = getExportTapestryFile(intent);
		AsyncTask<File, Void, Void> task = new AsyncTask<File, Void, Void>() {

			@Override
			protected Void doInBackground(File... params) {
				LauncherImportExportHelper.exportTapestries(ImportExportService.this, params[0], isUniqueExport);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				doneTask();
			}
		};
		task.execute(backup);
	}

    // Call it done and alert everyone.
    private void doneTask() {
        mRunning = false;
        // The broadcast is restricted to receivers that hold PERMISSION.
        sendBroadcast(new Intent(FINISHED_ACTION), PERMISSION);
        stopSelf();
    }
    
    /**
     * An explicit TAP_FILE_PATH extra takes precedence. Without it, the helper's default export
     * file is used.
     */
    private File getExportTapestryFile(Intent intent) {
        String tapBackupFilePath = intent.getStringExtra(TAP_FILE_PATH);
        File backup = tapBackupFilePath != null ? new File(tapBackupFilePath) : LauncherImportExportHelper.getExportTapestryTapFile();
		return backup;
	}
}
