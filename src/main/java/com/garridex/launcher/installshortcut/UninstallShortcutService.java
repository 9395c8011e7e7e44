/*
 * Removes stored standroid shortcuts that match an uninstall request's name and intent. Rows are
 * fetched by title and each row's stored intent URI is parsed. Every row whose intent
 * filter-equals the requested one is deleted, so duplicates are all removed.
 */
package com.garridex.launcher.installshortcut;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.android.launcher2.LauncherModel;

import java.net.URISyntaxException;

public class UninstallShortcutService extends IntentService {

    private static final String TAG = "UninstallShortcutService";

    public UninstallShortcutService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent data) {
        Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // Both the shortcut intent and its name are required; otherwise the request is ignored.
        if(shortcutIntent != null && name != null) {
            Cursor cursor = null;
            try {
                cursor = LauncherModel.getLauncherProvider(this).getStandroidItemsByTitle(name);
                final int intentIndex = cursor.getColumnIndexOrThrow("intent");
                final int guidIndex = cursor.getColumnIndexOrThrow("guid");
                while (cursor.moveToNext()) {
                    try {
                        final Intent intent = Intent.parseUri(cursor.getString(intentIndex), 0);
                        // filterEquals compares action, data, type, component, package and
                        // categories, but not extras.
                        if (shortcutIntent.filterEquals(intent)) {
                            final String guid = cursor.getString(guidIndex);
                            LauncherModel.deleteItemFromDatabase(this, guid, true);
                        }
                    } catch (URISyntaxException e) {
                        Log.w(TAG, "URISyntaxException when processing item.", e);
                    }
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
    }

}
