/*
 * Places a requested home-screen shortcut in the first free 1x1 cell of the standroid grid, or
 * shows a no-space toast when no cell is free. Each intent is handled on the service's worker
 * thread. Stored items are marked on an occupancy grid, a vacant cell is chosen, the shortcut's
 * launch intent is normalised and a new ShortcutInfo is written to the database. onStartCommand
 * must create the Handler before any intent is handled, because it is the only route back to the
 * main thread.
 */
package com.garridex.launcher.installshortcut;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.widget.Toast;

import com.android.launcher2.CellLayout;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherApplication;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.R;
import com.garridex.launcher.WidgetController;

import java.util.ArrayList;

public class InstallShortcutService extends IntentService {

    private static final String TAG = "InstallShortcutService";
    /**
     * Created in onStartCommand, which runs on the main thread, so toasts posted through it show
     * there and not on the worker thread.
     */
    private Handler mHandler;

    public InstallShortcutService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHandler = new Handler();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent data) {
        Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        processInstallShortcut(data, shortcutIntent);
    }

    private void processInstallShortcut(Intent data, Intent shortcutIntent) {
        int[] firstEmptyCell = new int[2];
        boolean found = findEmptyCell(firstEmptyCell);
        // When a cell is free but the request carries no shortcut intent, nothing is added and no
        // error is shown.
        if (found) {
            if(shortcutIntent != null) {
                fixShortcutIntentForInstall(shortcutIntent);
                addShortcut(data, firstEmptyCell[0], firstEmptyCell[1]);
            }
        }else {
            displayNoSpaceError();
        }
    }

    private boolean findEmptyCell(int[] firstEmptyCell) {
        ArrayList<ItemInfo> items = LauncherModel.getAllStandroidItems(this);
        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        int cellCountX = getResources().getInteger(R.integer.standroid_cell_count_x);
        int cellCountY = getResources().getInteger(R.integer.standroid_cell_count_y);
        boolean[][] occupied = new boolean[cellCountX][cellCountY];
        int startX, startY, spanX, spanY;
        int x, y;
        for (ItemInfo item : items) {
            // only items placed in the standroid container
            if (LauncherSettings.Favorites.CONTAINER_STANDROID.equals(item.container)) {
                startX = item.cellX;
                startY = item.cellY;
                // Stored spans are in pixels, so they are converted to whole cells for the current
                // orientation before marking.
                spanX = WidgetController.convertPixelsToCells(getResources(), item.spanX, true, isPortrait);
                spanY = WidgetController.convertPixelsToCells(getResources(), item.spanY, false, isPortrait);
                // Cells past the grid edge are clipped. An item at cellX 2 whose width converts to
                // 3 cells, on a grid 4 cells wide, marks only x 2 and 3. A negative start fails
                // the first test at once, so that item marks nothing.
                for (x = startX; x >= 0 && x < startX + spanX && x < cellCountX; x++) {
                    for (y = startY; y >= 0 && y < startY + spanY && y < cellCountY; y++) {
                        occupied[x][y] = true;
                    }
                }
            }
        }
        // Asks for a 1x1 span; on success the chosen column and row are written into
        // firstEmptyCell.
        return CellLayout.findVacantCell(firstEmptyCell, 1, 1, cellCountX, cellCountY, occupied);
    }

    private static void fixShortcutIntentForInstall(Intent shortcutIntent) {
        // Intents with no action get ACTION_VIEW. Launcher-style MAIN intents gain the new-task
        // and reset-if-needed flags, so launching them starts or brings forward the app's own
        // task.
        if (shortcutIntent.getAction() == null) {
            shortcutIntent.setAction(Intent.ACTION_VIEW);
        } else if (shortcutIntent.getAction().equals(Intent.ACTION_MAIN) && shortcutIntent.getCategories() != null &&
                shortcutIntent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            int launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            shortcutIntent.addFlags(launchFlags);
        }
    }

    private ShortcutInfo addShortcut(Intent data, int cellX, int cellY) {
        final LauncherApplication app = (LauncherApplication)getApplicationContext();
        // The item is built from the whole request intent; a null result means nothing is stored.
        final ShortcutInfo info = app.getModel().infoFromShortcutIntent(this, data, null);
        if (info != null) {
            info.cellX = cellX;
            info.cellY = cellY;
            info.parent_guid = LauncherSettings.Favorites.ROOT_TAPESTRY_GUID;
            LauncherModel.addItemToDatabase(this, info,
                    LauncherSettings.Favorites.CONTAINER_STANDROID, true);
        }
        return info;
    }

    private void displayNoSpaceError() {
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.shortcut_no_space), Toast.LENGTH_SHORT).show();
            }

        });
    }

}
