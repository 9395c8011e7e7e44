/*
 * The launcher's model. It loads the launcher database for the tapestry being shown (its
 * ancestors, cluster items, sub-tapestries and, at the root, the home screen) on a worker thread
 * and hands the result to its Callbacks on the main thread; it lists the installed launchable apps
 * and follows package changes. The static helpers add, update, move and delete rows of the
 * database through the provider's URIs and keep the items that are on screen ("active", held in
 * memory while shown) in step: counts, hero items, titles and status of the tapestries shown.
 * The breadcrumb (root first, current tapestry last) and the scroll position left behind in each
 * ancestor are kept here too.
 */
package com.android.launcher2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.BookFilteringHelper;
import com.garridex.launcher.helpers.BookSortingHelper;
import com.garridex.launcher.helpers.TapestryCreateFinishRunnable;
import com.garridex.launcher.helpers.TapestryGsonWrapper;
import com.garridex.launcher.item.AlbumInfo;
import com.garridex.launcher.item.AppBarInfo;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.CloneableInfo;
import com.garridex.launcher.item.ImageInfo;
import com.garridex.launcher.item.KoboTextInfo;
import com.garridex.launcher.item.MagazineInfo;
import com.garridex.launcher.item.MovieInfo;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.item.PocketInfo;
import com.garridex.launcher.item.SongInfo;
import com.garridex.launcher.item.StackInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.item.WebsiteInfo;
import com.garridex.launcher.library.LibrarySyncer;
import com.garridex.launcher.tapestry.controller.ThemeController;
import com.garridex.launcher.tapestry.view.ClusterLayout;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single instance is made by LauncherApplication and registered there for package broadcasts;
 * onReceive runs on the main thread and hands its work to the loader thread. Most state is static
 * and shared by every instance: the loader thread, both caches of active items, the breadcrumb,
 * the saved scroll positions and the drag state. Database reads and writes go through the content
 * resolver on whatever thread calls the static helpers. Changes to views reach the launcher
 * through runOnMainThread.
 */
public class LauncherModel extends BroadcastReceiver {
    private static final String TAG = "LauncherModel";
    /**
     * Gap between an item's order and the one before it when an item is put at the end of a row.
     * If the last top order is 256, the next item placed there gets 384; an empty row starts at 0
     * + 128 = 128.
     */
    private static final int ORDER_STEP = 128;
    /** SQLite takes at most 999 arguments in one statement. */
    private static final int MAX_SQL_ARGS = 900;
    /** Books, magazines and stacks: the items that stand for content of the reader's library. */
    private static final String KOBO_TYPES_SELECTION = Favorites.ITEM_TYPE + " IN (?,?,?)";
    /**
     * The three types are strings in the same order as the three placeholders of
     * KOBO_TYPES_SELECTION. withKoboTypes puts one argument ahead of them, which matches a
     * selection whose first placeholder comes before that clause.
     */
    private static final String[] KOBO_TYPES = {String.valueOf(Favorites.ITEM_TYPE_BOOK),
            String.valueOf(Favorites.ITEM_TYPE_MAGAZINE), String.valueOf(Favorites.ITEM_TYPE_STACK)};

    /**
     * What the model tells the launcher's views; every call comes on the main thread.
     */
    public interface Callbacks {
        boolean setLoadOnResume();
        /**
         * Only the first load after startLoader calls this, before any other bind of that load.
         */
        void startBinding();
        void setCurrentTapestryGuid(String guid);
        /**
         * Called only when the root is loaded, because only then is standroidItems non-null.
         */
        void bindHomeScreenItems(AppBarInfo dashboardAppBar, ArrayList<ItemInfo> standroidItems);
        /** breadcrumbs runs from the root to the tapestry now shown, which is last. */
        void bindTapestryItems(BreadcrumbData breadcrumbData, ArrayList<TapestryInfo> breadcrumbs,
                               ArrayList<ItemInfo> topItems, ArrayList<ItemInfo> bottomItems,
                               ArrayList<TapestryInfo> subTapestries, boolean showSpinner);
        /**
         * itemInfoCache is a fresh map merged from the home and tapestry caches. The receiver may
         * keep it without seeing later cache changes.
         */
        void bindTapestryMetadata(HashMap<String, TapestryMetadata> tapestryMetadata,
                                  HashMap<String, ItemInfo> itemInfoCache);
        void bindTapestryItem(ItemInfo item);
        void bindStandroidItem(ItemInfo item);
        void unbindDeletedTapestryItem(ItemInfo item);
        void unbindDeletedStandroidItem(ItemInfo item);
        void updateClusterData(ArrayList<ItemInfo> topItems, ArrayList<ItemInfo> bottomItems);
        /**
         * The map holds just the one content id whose date changed, not the whole cache.
         */
        void dateLastReadCacheChanged(HashMap<String, Long> bookDateLastReadCache);
        /**
         * True when the loaded tapestry has nothing on either row and no sub-tapestries.
         */
        void finishBindingItems(boolean isWorkspaceEmpty);
        void bindAllApplications(ArrayList<ApplicationInfo> apps);
        void bindAppsAdded(ArrayList<ApplicationInfo> apps);
        void bindAppsUpdated(ArrayList<ApplicationInfo> apps);
        /**
         * permanent is true for an uninstall. It is false when a package that is still installed
         * no longer lists any launchable activity.
         */
        void bindAppsRemoved(ArrayList<String> packageNames, boolean permanent);
        void bindPackagesUpdated();
        /**
         * Asked for after a package that already had apps is added again or changed.
         */
        void restartAppWidgetHost();
    }

    /** Where the wall was scrolled when the user left a tapestry, and in which orientation. */
    public static class BreadcrumbData {
        /**
         * 0 for a tapestry opened from its parent, so its wall starts at the beginning.
         */
        public final int scrollPosition;
        /**
         * A Configuration orientation value, taken when the scroll position was saved.
         */
        public final int orientation;

        public BreadcrumbData(int scrollPosition, int orientation) {
            this.scrollPosition = scrollPosition;
            this.orientation = orientation;
        }
    }

    /** What a tapestry's spine shows, read from its rows in the database. */
    public static class TapestryMetadata {
        /**
         * Key of the map that computeMetadata returns.
         */
        public String guid;
        /**
         * Every row whose parent_guid is the tapestry, of any type: sub-tapestries, app bars and
         * the shortcuts the bars hold (they share the bar's parent_guid) are all counted.
         */
        public int count;
        /**
         * The first row, by descending MRU counter, that is neither a tapestry nor an app bar and
         * whose canBeHeroItem is true; null when no row qualifies.
         */
        public ItemInfo heroItem;
        /** The number of the tapestry's books, magazines and stacks never opened. */
        public int numeralIndicatorValue;
        /**
         * Read from the tapestry's own row; it keeps the in-memory status when that row is
         * missing.
         */
        public int status;
    }

    /**
     * Started lazily by getWorker and made again if it has stopped. Every load, refresh and
     * package change runs here one at a time, in the order it was posted.
     */
    private static HandlerThread sWorkerThread;
    /**
     * Handler on sWorkerThread's looper; replaced together with the thread.
     */
    private static Handler sWorker;

    /** The current tapestry, its ancestors and everything the tapestry holds, by guid. */
    private static final Map<String, ItemInfo> sTapestryItems = new ConcurrentHashMap<String, ItemInfo>();
    /** The dashboard app bar, its shortcuts and the standroid items, by guid. */
    private static final Map<String, ItemInfo> sHomeItems = new ConcurrentHashMap<String, ItemInfo>();
    /** Root first, current tapestry last; replaced as a whole, never changed in place. */
    private static volatile ArrayList<TapestryInfo> sBreadcrumbs = newRootBreadcrumbs();
    /**
     * Guarded by synchronizing on the map itself. Keys are guids of tapestries on the breadcrumb
     * above the one shown, and bindTapestry drops every other key.
     */
    private static final HashMap<String, BreadcrumbData> sBreadcrumbData = new HashMap<String, BreadcrumbData>();
    /**
     * Volatile because the main thread sets it and loadChildren reads it on the loader thread.
     */
    private static volatile ItemInfo sCurrentDragItem;
    /** Content id to the guids of the tapestries holding it, for the drag in progress. */
    private static final HashMap<String, HashSet<String>> sTapestryGuidsWithContentId =
            new HashMap<String, HashSet<String>>();
    /**
     * Null means not read yet, so isMagazinePublicationTapestry answers false until something
     * reads it. It is replaced as a whole on a read, but addNewMagazineTapestryInfo adds to the
     * set in place.
     */
    private static volatile HashSet<String> sMagazinePublicationGuids;

    /**
     * The placeholder root has only its guid. Its null title makes getCurrentTapestryTitle fall
     * back to the home string, and getBreadcrumbsAsCSV writes an empty field for it.
     */
    private static ArrayList<TapestryInfo> newRootBreadcrumbs() {
        // The list starts with the root, so sBreadcrumbs is never empty. getRootTapestry and
        // getCurrentTapestry depend on that.
        ArrayList<TapestryInfo> breadcrumbs = new ArrayList<TapestryInfo>();
        TapestryInfo root = new TapestryInfo();
        root.guid = Favorites.ROOT_TAPESTRY_GUID;
        breadcrumbs.add(root);
        return breadcrumbs;
    }

    /**
     * The application context when there is one, so a model that lives as long as the process does
     * not hold an activity.
     */
    private final Context mContext;
    /**
     * Weak, so the model does not keep the launcher's views alive. It is null until initialize,
     * and every bind checks getCallbacks for null and then skips only the view calls.
     */
    private WeakReference<Callbacks> mCallbacks;
    /** The launchable apps; touched on the worker thread only. */
    private final ArrayList<ApplicationInfo> mAllApps = new ArrayList<ApplicationInfo>();
    /**
     * Set once loadAllApps has filled mAllApps. Until then package changes still update mAllApps
     * but bind no added or updated apps.
     */
    private boolean mAllAppsLoaded;

    public LauncherModel(Context context) {
        // Falls back to the given context when no application context is returned.
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        // A new model starts at the root and keeps nothing that an earlier one loaded.
        sBreadcrumbs = newRootBreadcrumbs();
        sBreadcrumbData.clear();
        sTapestryItems.clear();
        sHomeItems.clear();
        sCurrentDragItem = null;
        sMagazinePublicationGuids = null;
        // The content-id map is locked while it is changed, as all its readers and writers do.
        synchronized (sTapestryGuidsWithContentId) {
            sTapestryGuidsWithContentId.clear();
        }
    }

    /**
     * Replaces any earlier callbacks. Binds that run before this call still update the caches, but
     * reach no views.
     */
    public void initialize(Callbacks callbacks) {
        mCallbacks = new WeakReference<Callbacks>(callbacks);
    }

    private Callbacks getCallbacks() {
        return mCallbacks != null ? mCallbacks.get() : null;
    }

    // ---------------------------------------------------------------- loading and navigation

    /**
     * Writes the default workspace on first run, loads the tapestry shown last (the root at
     * first) together with the home screen, then lists the installed apps.
     */
    public void startLoader() {
        // Whatever is current when this runs: just after the constructor the breadcrumb holds only
        // the root, so the root is loaded. The saved scroll position is used if one exists.
        String guid = getCurrentTapestryGuid();
        // firstLoad also makes loadTapestry call startBinding and list the installed apps after
        // the bind.
        loadTapestry(guid, getSavedBreadcrumbData(guid), true);
    }

    /** Opens a tapestry from the current one, remembering where the wall was scrolled. */
    public void navigateToTapestry(TapestryInfo tapestry, int scrollPosition, int orientation) {
        // Saved under the tapestry being left. The load is asynchronous, so sBreadcrumbs still
        // ends with that tapestry at this point.
        synchronized (sBreadcrumbData) {
            sBreadcrumbData.put(getCurrentTapestryGuid(), new BreadcrumbData(scrollPosition, orientation));
        }
        // The opened tapestry starts scrolled to 0 in the orientation the caller gave.
        loadTapestry(tapestry.guid, new BreadcrumbData(0, orientation), false);
    }

    /** Goes back to an ancestor (or the root), handing over the scroll position left there. */
    public void navigateToAncestorTapestry(TapestryInfo ancestor) {
        // With no saved entry, getSavedBreadcrumbData gives position 0 in the current orientation.
        loadTapestry(ancestor.guid, getSavedBreadcrumbData(ancestor.guid), false);
    }

    public TapestryInfo getParentTapestry() {
        // The volatile field is read once so the size check and the get use the same list;
        // bindTapestry may swap the list meanwhile. At the root the list has one entry and the
        // result is null.
        ArrayList<TapestryInfo> breadcrumbs = sBreadcrumbs;
        return breadcrumbs.size() > 1 ? breadcrumbs.get(breadcrumbs.size() - 2) : null;
    }

    public TapestryInfo getRootTapestry() {
        // Index 0 always holds the root, because every breadcrumb list is built with the root
        // first.
        return sBreadcrumbs.get(0);
    }

    /** Reads the counts, hero items and status of the tapestries shown and binds them. */
    public void refreshTapestryMetadata() {
        getWorker().post(new Runnable() {
            public void run() {
                // On the loader thread, the tapestries in sTapestryItems are read again: the one
                // shown, its ancestors and its sub-tapestries. computeMetadata then skips the
                // root.
                final HashMap<String, TapestryMetadata> metadata = computeMetadata(mContext, getActiveTapestries());
                runOnMainThread(new Runnable() {
                    public void run() {
                        // The callbacks are fetched on the main thread, where the bind runs.
                        Callbacks callbacks = getCallbacks();
                        if (callbacks != null) {
                            callbacks.bindTapestryMetadata(metadata, getActiveItems());
                        }
                    }
                });
            }
        });
    }

    /** Shows the Pocket tapestry's items again if it is open; refreshes the spines either way. */
    public void reloadPocketTapestry() {
        getWorker().post(new Runnable() {
            public void run() {
                // Checked on the loader thread. When the pocket tapestry is not shown, only the
                // spines are refreshed.
                final String guid = getCurrentTapestryGuid();
                if (Favorites.isPocketTapestry(guid)) {
                    // Only the children are read again; the breadcrumb stays as it is.
                    final TapestryLoad load = new TapestryLoad(guid);
                    load.loadChildren(mContext);
                    runOnMainThread(new Runnable() {
                        public void run() {
                            Callbacks callbacks = getCallbacks();
                            // The user may have opened another tapestry while the rows were read.
                            // Then the result is dropped, so it cannot overwrite that tapestry's
                            // cache.
                            if (callbacks == null || !guid.equals(getCurrentTapestryGuid())) {
                                return;
                            }
                            // Drops the tapestry's old items but keeps every TapestryInfo, so the
                            // breadcrumb entries and the spines stay. The shortcuts of app bars
                            // carry the bar's parent_guid, so they go too, and load.items puts
                            // them back.
                            for (Iterator<ItemInfo> it = sTapestryItems.values().iterator(); it.hasNext(); ) {
                                ItemInfo item = it.next();
                                if (guid.equals(item.parent_guid) && !(item instanceof TapestryInfo)) {
                                    it.remove();
                                }
                            }
                            sTapestryItems.putAll(load.items);
                            // Sends new rows to the cluster only; the breadcrumb and home screen
                            // are not bound again.
                            callbacks.updateClusterData(load.topItems, load.bottomItems);
                        }
                    });
                }
                // Posts a further task to the loader thread, so it runs after this one returns.
                refreshTapestryMetadata();
            }
        });
    }

    /**
     * All database work runs on the loader thread in posting order. Two navigations in a row are
     * read and bound in the order they were asked for.
     */
    private void loadTapestry(final String guid, final BreadcrumbData breadcrumbData, final boolean firstLoad) {
        getWorker().post(new Runnable() {
            public void run() {
                if (firstLoad) {
                    // Null when the provider cannot be acquired or is not in this process; then no
                    // defaults are written.
                    LauncherProvider provider = getLauncherProvider(mContext);
                    if (provider != null) {
                        provider.loadDefaultFavoritesIfNecessary();
                    }
                }
                final TapestryLoad load = new TapestryLoad(guid);
                // Reads the breadcrumb, children and metadata. The guid may be switched to the
                // root if the tapestry no longer exists.
                load.load(mContext);
                runOnMainThread(new Runnable() {
                    public void run() {
                        bindTapestry(load, breadcrumbData, firstLoad);
                    }
                });
                // Runs after the bind was posted. bindAllApplications is posted to the same main
                // looper later, so the views get the tapestry before the app list.
                if (firstLoad) {
                    loadAllApps();
                }
            }
        });
    }

    private void bindTapestry(TapestryLoad load, BreadcrumbData breadcrumbData, boolean firstLoad) {
        // Replaced as a whole, so readers on other threads see either the old list or the new one.
        sBreadcrumbs = load.breadcrumbs;
        sTapestryItems.clear();
        sTapestryItems.putAll(load.items);
        // Only root loads carry home-screen items. Opening any other tapestry keeps the home items
        // from the last root load.
        if (load.standroidItems != null) {
            sHomeItems.clear();
            sHomeItems.putAll(load.homeItems);
        }
        synchronized (sBreadcrumbData) {
            // Keeps saved positions only for tapestries above the one now shown. With root > A > B
            // loaded, the entries for the root and A stay. B's own entry and those of tapestries
            // off this path are dropped, so they start fresh next time.
            HashSet<String> ancestors = new HashSet<String>();
            for (TapestryInfo tapestry : load.breadcrumbs) {
                ancestors.add(tapestry.guid);
            }
            ancestors.remove(load.guid);
            sBreadcrumbData.keySet().retainAll(ancestors);
        }

        // The caches are updated even with no callbacks, so later queries see the loaded tapestry.
        Callbacks callbacks = getCallbacks();
        if (callbacks == null) {
            return;
        }
        if (firstLoad) {
            callbacks.startBinding();
        }
        callbacks.setCurrentTapestryGuid(load.guid);
        if (load.standroidItems != null) {
            callbacks.bindHomeScreenItems(load.dashboardAppBar, load.standroidItems);
        }
        // Any cluster book without bookData makes the cluster wait behind a spinner.
        boolean showSpinner = !load.missingBooks.isEmpty();
        // A copy, so the views cannot change the list held in sBreadcrumbs.
        callbacks.bindTapestryItems(breadcrumbData, new ArrayList<TapestryInfo>(load.breadcrumbs),
                load.topItems, load.bottomItems, load.subTapestries, showSpinner);
        callbacks.bindTapestryMetadata(load.metadata, getActiveItems());
        // True when there is nothing on either row and no sub-tapestry.
        callbacks.finishBindingItems(load.topItems.isEmpty() && load.bottomItems.isEmpty()
                && load.subTapestries.isEmpty());
        if (showSpinner) {
            // Fills in the books' data, then the binder reveals (and sorts) the cluster.
            LibrarySyncer.loadMissingBookData(mContext, load.missingBooks, load.guid);
        }
    }

    private BreadcrumbData getSavedBreadcrumbData(String guid) {
        synchronized (sBreadcrumbData) {
            BreadcrumbData data = sBreadcrumbData.get(guid);
            // Default for a tapestry never left before: position 0 in the current orientation.
            return data != null ? data
                    : new BreadcrumbData(0, mContext.getResources().getConfiguration().orientation);
        }
    }

    /**
     * Everything read for one tapestry: the ancestors, the cluster rows, the sub-tapestries, their
     * metadata and, for the root, the home screen.
     */
    private static class TapestryLoad {
        /**
         * Not final: loadBreadcrumbs switches it to the root when the tapestry's row is gone, and
         * loadChildren then reads the root.
         */
        String guid;
        final ArrayList<TapestryInfo> breadcrumbs = new ArrayList<TapestryInfo>();
        final ArrayList<ItemInfo> topItems = new ArrayList<ItemInfo>();
        final ArrayList<ItemInfo> bottomItems = new ArrayList<ItemInfo>();
        final ArrayList<TapestryInfo> subTapestries = new ArrayList<TapestryInfo>();
        /**
         * The cluster books whose bookData is null; they are handed to LibrarySyncer after the
         * bind.
         */
        final ArrayList<BookInfo> missingBooks = new ArrayList<BookInfo>();
        /**
         * Everything that goes into sTapestryItems: sub-tapestries, cluster items, the shortcuts
         * of their app bars and, after load, the breadcrumb tapestries.
         */
        final HashMap<String, ItemInfo> items = new HashMap<String, ItemInfo>();
        /**
         * The standroid items, the dashboard bar and its shortcuts; filled only for the root.
         */
        final HashMap<String, ItemInfo> homeItems = new HashMap<String, ItemInfo>();
        AppBarInfo dashboardAppBar;
        /**
         * Null unless the root was loaded; bindTapestry uses that null to skip the home screen.
         */
        ArrayList<ItemInfo> standroidItems;
        /**
         * Filled by load only. reloadPocketTapestry calls loadChildren alone, so there it stays
         * null.
         */
        HashMap<String, TapestryMetadata> metadata;

        TapestryLoad(String guid) {
            this.guid = guid;
        }

        void load(Context context) {
            // Must come first, because it may change guid to the root before loadChildren reads
            // it.
            loadBreadcrumbs(context);
            loadChildren(context);
            for (TapestryInfo tapestry : breadcrumbs) {
                items.put(tapestry.guid, tapestry);
            }
            ArrayList<TapestryInfo> shown = new ArrayList<TapestryInfo>(subTapestries);
            // The metadata covers the spines shown and the breadcrumb; computeMetadata leaves out
            // the root.
            shown.addAll(breadcrumbs);
            metadata = computeMetadata(context, shown);
        }

        private void loadBreadcrumbs(Context context) {
            // Walks up by parent_guid from the tapestry to just below the root. Each step puts the
            // tapestry at the front. For B under A under the root: [B], then [A, B], then the root
            // is added, giving [root, A, B].
            TapestryInfo tapestry = getTapestryWithGuid(context, guid);
            // A tapestry deleted meanwhile sends the user back to the root.
            if (tapestry == null) {
                guid = Favorites.ROOT_TAPESTRY_GUID;
            }
            // The limit of 64 stops the walk if the chain of parent links never reaches the root.
            while (tapestry != null && !Favorites.isRootTapestry(tapestry.guid)
                    && breadcrumbs.size() < 64) {
                breadcrumbs.add(0, tapestry);
                tapestry = getTapestryWithGuid(context, tapestry.parent_guid);
            }
            // The root's row is read so its title and status are known. A bare placeholder is used
            // when the row does not exist.
            TapestryInfo root = getTapestryWithGuid(context, Favorites.ROOT_TAPESTRY_GUID);
            if (root == null) {
                root = new TapestryInfo();
                root.guid = Favorites.ROOT_TAPESTRY_GUID;
            }
            breadcrumbs.add(0, root);
        }

        /** Reads the tapestry's rows into the rows of the cluster, the spines and the home screen. */
        void loadChildren(Context context) {
            boolean isRoot = Favorites.isRootTapestry(guid);
            // Items that will go on the rows; sub-tapestries and home-screen items are kept apart.
            ArrayList<ItemInfo> clusterItems = new ArrayList<ItemInfo>();
            if (isRoot) {
                standroidItems = new ArrayList<ItemInfo>();
            }
            // Read once, so the whole pass leaves out the same item even if a drag ends meanwhile.
            ItemInfo dragItem = sCurrentDragItem;
            // Rows of any container whose parent is this tapestry. Rows held by an app bar match
            // no branch below and are read through fillAppBar.
            for (ItemInfo item : loadItems(context, Favorites.PARENT_GUID + "=?", guid)) {
                if (item instanceof TapestryInfo) {
                    subTapestries.add((TapestryInfo) item);
                    // Sub-tapestries go into the cache but not onto the rows; they are shown as
                    // spines.
                    items.put(item.guid, item);
                } else if (isRoot && Favorites.CONTAINER_DASHBOARD.equals(item.container)
                        && item instanceof AppBarInfo) {
                    dashboardAppBar = (AppBarInfo) item;
                } else if (isRoot && Favorites.CONTAINER_STANDROID.equals(item.container)) {
                    // The home-screen items are read only on a root load, even though a standroid
                    // row may name another parent.
                    standroidItems.add(item);
                    homeItems.put(item.guid, item);
                } else if (Favorites.CONTAINER_CLUSTER.equals(item.container)
                        && (dragItem == null || !item.guid.equals(dragItem.guid))) {
                    // Shortcuts held by an app bar have the bar's guid as container and are
                    // read with their bar.
                    if (item instanceof AppBarInfo && !fillAppBar(context, (AppBarInfo) item)) {
                        // An app bar with no shortcuts has been deleted by fillAppBar and is
                        // skipped.
                        continue;
                    }
                    clusterItems.add(item);
                    items.put(item.guid, item);
                }
            }
            if (isRoot) {
                // The root always ends up with a dashboard bar. A missing one is stored at once
                // (addItemToDatabase gives it a guid) without notifying, since the home screen is
                // bound from this load anyway.
                if (dashboardAppBar == null) {
                    dashboardAppBar = new AppBarInfo();
                    dashboardAppBar.parent_guid = guid;
                    addItemToDatabase(context, dashboardAppBar, Favorites.CONTAINER_DASHBOARD, false);
                }
                // fillAppBar never deletes the dashboard bar, even when it holds no shortcuts.
                fillAppBar(context, dashboardAppBar);
                homeItems.put(dashboardAppBar.guid, dashboardAppBar);
                for (ShortcutInfo shortcut : dashboardAppBar.getContents()) {
                    homeItems.put(shortcut.guid, shortcut);
                }
            }
            // The spines follow their top orders, lowest first.
            Collections.sort(subTapestries, new Comparator<TapestryInfo>() {
                public int compare(TapestryInfo a, TapestryInfo b) {
                    return Integer.compare(a.topOrder, b.topOrder);
                }
            });
            ArrayList<BookInfo> books = new ArrayList<BookInfo>();
            // Only cluster books are checked, so the dragged item and the sub-tapestries never
            // count as missing.
            for (ItemInfo item : clusterItems) {
                if (item instanceof BookInfo) {
                    books.add((BookInfo) item);
                    if (((BookInfo) item).bookData == null) {
                        missingBooks.add((BookInfo) item);
                    }
                }
            }
            // A book-list tapestry is filtered and sorted by the user's choice for that guid only
            // when every book has its data. Otherwise the stored orders are used, and the cluster
            // is sorted once the data arrives.
            if (Favorites.isBookListTapestry(guid) && missingBooks.isEmpty()) {
                BookFilteringHelper.filterBookCollection(books, LauncherPrefs.getFilterType(context, guid));
                BookSortingHelper.sortAndLayout(clusterItems, LauncherPrefs.getSortType(context, guid),
                        topItems, bottomItems);
            } else {
                layoutByOrder(clusterItems, topItems, bottomItems);
            }
        }

        /** Reads the shortcuts the bar holds; false (and the bar deleted) when it holds none. */
        private boolean fillAppBar(Context context, AppBarInfo appBar) {
            ArrayList<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
            // A bar's shortcuts are the rows whose container is the bar's guid; rows of other
            // types there are ignored.
            for (ItemInfo item : loadItems(context, Favorites.CONTAINER + "=?", appBar.guid)) {
                if (item instanceof ShortcutInfo) {
                    shortcuts.add((ShortcutInfo) item);
                }
            }
            // An empty bar in the cluster is removed from the database without notifying, since it
            // was never bound.
            if (shortcuts.isEmpty() && !Favorites.CONTAINER_DASHBOARD.equals(appBar.container)) {
                deleteItemFromDatabase(context, appBar, false);
                return false;
            }
            // Shortcuts appear in the bar by their stored position, lowest first.
            Collections.sort(shortcuts, new Comparator<ShortcutInfo>() {
                public int compare(ShortcutInfo a, ShortcutInfo b) {
                    return Integer.compare(a.position, b.position);
                }
            });
            for (ShortcutInfo shortcut : shortcuts) {
                appBar.add(shortcut);
                // The shortcuts go into the same cache as their bar, so getItemInfoIfActive finds
                // them.
                items.put(shortcut.guid, shortcut);
            }
            return true;
        }
    }

    /**
     * Puts items on the rows their stored orders give; items on no row yet go to the end of the
     * shorter row.
     */
    private static void layoutByOrder(ArrayList<ItemInfo> items, ArrayList<ItemInfo> topItems,
                                      ArrayList<ItemInfo> bottomItems) {
        // Items with neither order set; they get orders at the end, in list order.
        ArrayList<ItemInfo> unplaced = new ArrayList<ItemInfo>();
        for (ItemInfo item : items) {
            // A tall item has both orders set, so it is added to both rows.
            if (item.topOrder >= 0) {
                topItems.add(item);
            }
            if (item.bottomOrder >= 0) {
                bottomItems.add(item);
            }
            if (item.topOrder < 0 && item.bottomOrder < 0) {
                unplaced.add(item);
            }
        }
        Collections.sort(topItems, new Comparator<ItemInfo>() {
            public int compare(ItemInfo a, ItemInfo b) {
                return Integer.compare(a.topOrder, b.topOrder);
            }
        });
        Collections.sort(bottomItems, new Comparator<ItemInfo>() {
            public int compare(ItemInfo a, ItemInfo b) {
                return Integer.compare(a.bottomOrder, b.bottomOrder);
            }
        });
        for (ItemInfo item : unplaced) {
            // Each unplaced item goes to the row with fewer items, the top one on a tie. Example:
            // top orders [128, 256] and bottom [128]. The first unplaced item goes below with
            // order 256; the next finds 2 and 2 and goes on top with 384. The new orders live only
            // in memory here.
            if (topItems.size() <= bottomItems.size()) {
                item.topOrder = (topItems.isEmpty() ? 0 : topItems.get(topItems.size() - 1).topOrder) + ORDER_STEP;
                topItems.add(item);
            } else {
                item.bottomOrder = (bottomItems.isEmpty() ? 0
                        : bottomItems.get(bottomItems.size() - 1).bottomOrder) + ORDER_STEP;
                bottomItems.add(item);
            }
        }
    }

    private static ArrayList<TapestryInfo> getActiveTapestries() {
        // The current tapestry, its ancestors and its sub-tapestries; everything else in the cache
        // is skipped.
        ArrayList<TapestryInfo> tapestries = new ArrayList<TapestryInfo>();
        for (ItemInfo item : sTapestryItems.values()) {
            if (item instanceof TapestryInfo) {
                tapestries.add((TapestryInfo) item);
            }
        }
        return tapestries;
    }

    private static HashMap<String, ItemInfo> getActiveItems() {
        // Home items first, then tapestry items, so the tapestry's object wins when both caches
        // hold the same guid. A fresh map, so callers may keep it.
        HashMap<String, ItemInfo> items = new HashMap<String, ItemInfo>(sHomeItems);
        items.putAll(sTapestryItems);
        return items;
    }

    /**
     * Counts each tapestry's rows, picks the most recently used row that may be its hero and
     * counts its never-opened books. The root has no spine and is left out.
     */
    private static HashMap<String, TapestryMetadata> computeMetadata(Context context,
                                                                     Collection<TapestryInfo> tapestries) {
        HashMap<String, TapestryMetadata> result = new HashMap<String, TapestryMetadata>();
        ContentResolver resolver = context.getContentResolver();
        for (TapestryInfo tapestry : tapestries) {
            // The root has no spine; it gets no entry in the result.
            if (Favorites.isRootTapestry(tapestry.guid)) {
                continue;
            }
            TapestryMetadata metadata = new TapestryMetadata();
            metadata.guid = tapestry.guid;
            // Kept when the query below returns no row.
            metadata.status = tapestry.status;
            Cursor c = resolver.query(Favorites.CONTENT_URI_NO_NOTIFICATION, new String[] {Favorites.STATUS},
                    Favorites.GUID + "=?", new String[] {tapestry.guid}, null);
            // A null cursor skips the tapestry entirely, so it gets no entry in the result.
            if (c == null) {
                continue;
            }
            try {
                if (c.moveToFirst()) {
                    metadata.status = c.getInt(0);
                }
            } finally {
                c.close();
            }
            // Children sorted by MRU counter, highest first, so the first hero candidate found is
            // the most recently used one.
            c = resolver.query(Favorites.CONTENT_URI_NO_NOTIFICATION, null, Favorites.PARENT_GUID + "=?",
                    new String[] {tapestry.guid}, Favorites.MRU_COUNTER + " DESC");
            if (c == null) {
                continue;
            }
            try {
                HashMap<String, Integer> indices = columnIndices(c);
                int typeIndex = indices.get(Favorites.ITEM_TYPE);
                int lastReadIndex = indices.get(BookInfo.COLUMN_DATE_LAST_READ);
                // Every child row, of any type, before any is filtered.
                metadata.count = c.getCount();
                while (c.moveToNext()) {
                    int itemType = c.getInt(typeIndex);
                    // A book, magazine or stack whose last-read date is 0 counts as never opened.
                    if (isKoboType(itemType) && c.getLong(lastReadIndex) == 0) {
                        metadata.numeralIndicatorValue++;
                    }
                    // Only rows before the hero is found are turned into items; tapestries and app
                    // bars never qualify.
                    if (metadata.heroItem == null && itemType != Favorites.ITEM_TYPE_TAPESTRY
                            && itemType != Favorites.ITEM_TYPE_APPBAR) {
                        ItemInfo item = createItemInfo(itemType);
                        if (item != null) {
                            item.populateFromCursor(c, indices);
                            if (item.canBeHeroItem()) {
                                metadata.heroItem = item;
                            }
                        }
                    }
                }
            } finally {
                c.close();
            }
            result.put(metadata.guid, metadata);
        }
        return result;
    }

    /** Reads the tapestries again and applies what changed to those on screen. */
    private static void refreshActiveTapestries(Context context, String... guids) {
        ArrayList<TapestryInfo> tapestries = new ArrayList<TapestryInfo>();
        // The HashSet drops duplicate guids, such as a source that equals the destination. A null
        // guid finds nothing in the caches and is skipped.
        for (String guid : new HashSet<String>(Arrays.asList(guids))) {
            ItemInfo item = getItemInfoIfActive(guid);
            // Only tapestries held in memory are refreshed; the others have no view to update.
            if (item instanceof TapestryInfo) {
                tapestries.add((TapestryInfo) item);
            }
        }
        if (tapestries.isEmpty()) {
            return;
        }
        // The rows are read on the calling thread; only the setters below run on the main thread.
        final HashMap<String, TapestryMetadata> metadata = computeMetadata(context, tapestries);
        runOnMainThread(new Runnable() {
            public void run() {
                for (TapestryMetadata data : metadata.values()) {
                    // Looked up again on the main thread, because a load may have replaced the
                    // cache meanwhile.
                    ItemInfo item = getItemInfoIfActive(data.guid);
                    if (item instanceof TapestryInfo) {
                        TapestryInfo tapestry = (TapestryInfo) item;
                        tapestry.setStatus(data.status);
                        tapestry.setItemCount(data.count);
                        tapestry.setHeroItemInfo(data.heroItem);
                        tapestry.setNumeralIndicatorCount(data.numeralIndicatorValue);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- installed apps

    private void loadAllApps() {
        // Runs on the loader thread, the only thread that touches mAllApps.
        final ArrayList<ApplicationInfo> apps = queryLaunchableApps(null);
        mAllApps.clear();
        mAllApps.addAll(apps);
        mAllAppsLoaded = true;
        runOnMainThread(new Runnable() {
            public void run() {
                Callbacks callbacks = getCallbacks();
                if (callbacks != null) {
                    // Gets the list built here, a separate list from mAllApps, which later package
                    // changes edit.
                    callbacks.bindAllApplications(apps);
                }
            }
        });
    }

    /** The MAIN/LAUNCHER activities, of one package or of all, sorted by label. */
    private ArrayList<ApplicationInfo> queryLaunchableApps(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // A null package leaves the query open to every package.
        main.setPackage(packageName);
        ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            apps.add(new ApplicationInfo(pm, info));
        }
        // Sorted by the locale's collator. String.valueOf turns a null title into the text "null"
        // rather than throwing.
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<ApplicationInfo>() {
            public int compare(ApplicationInfo a, ApplicationInfo b) {
                return collator.compare(String.valueOf(a.title), String.valueOf(b.title));
            }
        });
        return apps;
    }

    /**
     * Package added, changed, replaced or removed: the app list and the launcher rows of the
     * package follow on the worker thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Uri data = intent.getData();
        // For a package broadcast the data URI's scheme-specific part is the package name.
        final String packageName = data != null ? data.getSchemeSpecificPart() : null;
        if (packageName == null || packageName.isEmpty()) {
            return;
        }
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        final boolean removed = Intent.ACTION_PACKAGE_REMOVED.equals(action);
        // What passes: ADDED (including the new version of a replaced package), CHANGED, and
        // REMOVED when not part of a replace. Any other action and a REMOVED with replacing return
        // here.
        if ((removed && replacing) || !(removed || Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_CHANGED.equals(action))) {
            // A replaced package is followed by the ACTION_PACKAGE_ADDED of its new version.
            return;
        }
        getWorker().post(new Runnable() {
            public void run() {
                if (removed) {
                    // An uninstall first deletes the package's rows, then goes on with an empty
                    // app list.
                    deletePackageItems(mContext, packageName);
                }
                final ArrayList<ApplicationInfo> apps = removed ? new ArrayList<ApplicationInfo>()
                        : queryLaunchableApps(packageName);
                // With an empty list no shortcut matches, so nothing is written.
                updatePackageItems(mContext, packageName, apps);
                boolean had = false;
                // Every entry of the package is removed before its current activities are added,
                // so an update replaces the entries instead of adding duplicates.
                for (Iterator<ApplicationInfo> it = mAllApps.iterator(); it.hasNext(); ) {
                    if (packageName.equals(it.next().componentName.getPackageName())) {
                        it.remove();
                        had = true;
                    }
                }
                mAllApps.addAll(apps);
                final boolean hadApps = had;
                // Taken on the loader thread, where it is set, for use on the main thread.
                final boolean bindApps = mAllAppsLoaded;
                runOnMainThread(new Runnable() {
                    public void run() {
                        Callbacks callbacks = getCallbacks();
                        if (callbacks == null) {
                            return;
                        }
                        // Uninstall: removed with permanent true. A package left with no
                        // launchable activity that had some: removed with permanent false. A
                        // package with apps that had none: added. One that had some: updated. Adds
                        // and updates are bound only once the full list was loaded.
                        if (removed || (hadApps && apps.isEmpty())) {
                            // Only an uninstall takes the package's items off the launcher.
                            callbacks.bindAppsRemoved(new ArrayList<String>(Collections.singletonList(packageName)),
                                    removed);
                        } else if (bindApps && !apps.isEmpty()) {
                            if (hadApps) {
                                callbacks.bindAppsUpdated(apps);
                            } else {
                                callbacks.bindAppsAdded(apps);
                            }
                        }
                        // Only a package that already had apps and is still installed makes the
                        // widget host restart.
                        if (hadApps && !removed) {
                            // An updated package may bring new versions of its widgets.
                            callbacks.restartAppWidgetHost();
                        }
                        // Every package change that passes the filter ends here when there are
                        // callbacks.
                        callbacks.bindPackagesUpdated();
                    }
                });
            }
        });
    }

    /** Deletes the shortcuts and widgets of an uninstalled package, and app bars left empty. */
    private static void deletePackageItems(Context context, String packageName) {
        ContentResolver resolver = context.getContentResolver();
        // Application, shortcut and widget rows naming the package go, in every tapestry and
        // container, without notifying. The caches and views are left to bindAppsRemoved.
        resolver.delete(Favorites.CONTENT_URI_NO_NOTIFICATION, Favorites.ITEM_TYPE + " IN (?,?,?) AND "
                + ShortcutInfo.COLUMN_PACKAGE_NAME + "=?", new String[] {
                String.valueOf(Favorites.ITEM_TYPE_APPLICATION), String.valueOf(Favorites.ITEM_TYPE_SHORTCUT),
                String.valueOf(Favorites.ITEM_TYPE_APPWIDGET), packageName});
        // Only cluster bars are checked, so the dashboard bar stays even when it is left empty.
        for (ItemInfo appBar : loadItems(context, Favorites.ITEM_TYPE + "=? AND " + Favorites.CONTAINER + "=?",
                String.valueOf(Favorites.ITEM_TYPE_APPBAR), Favorites.CONTAINER_CLUSTER)) {
            // A bar that holds no row any more is deleted.
            if (loadGuids(context, Favorites.CONTAINER + "=?", appBar.guid).isEmpty()) {
                deleteItemFromDatabase(context, appBar, false);
            }
        }
    }

    /** Gives every stored shortcut of an updated package, in any tapestry, its app's title and icon. */
    private static void updatePackageItems(Context context, String packageName, ArrayList<ApplicationInfo> apps) {
        // The cast below holds because createItemInfo turns both of these types into a
        // ShortcutInfo.
        for (ItemInfo item : loadItems(context, Favorites.ITEM_TYPE + " IN (?,?) AND "
                + ShortcutInfo.COLUMN_PACKAGE_NAME + "=?", String.valueOf(Favorites.ITEM_TYPE_APPLICATION),
                String.valueOf(Favorites.ITEM_TYPE_SHORTCUT), packageName)) {
            // Rows whose app is not among the package's current activities are left unchanged.
            if (updateShortcutFromApps((ShortcutInfo) item, apps)) {
                updateItemInDatabase(context, item, ItemInfo.FIELDS_ALL);
            }
        }
    }

    /** Gives the shortcut the title and icon of the app among apps that it starts; says whether there was one. */
    static boolean updateShortcutFromApps(ShortcutInfo shortcut, ArrayList<ApplicationInfo> apps) {
        for (ApplicationInfo app : apps) {
            // Matches on the exact component, and the first match wins. A shortcut with no intent
            // never matches.
            if (shortcut.intent != null && app.componentName.equals(shortcut.intent.getComponent())) {
                shortcut.title = app.title;
                shortcut.setIcon(app.iconBitmap);
                return true;
            }
        }
        return false;
    }

    /** An unsaved shortcut from an INSTALL_SHORTCUT request, or null when it names no intent. */
    @SuppressWarnings("deprecation")
    public ShortcutInfo infoFromShortcutIntent(Context context, Intent data, Bitmap fallbackIcon) {
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent == null) {
            return null;
        }
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Intent.ShortcutIconResource iconResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // An icon bitmap in the request wins over an icon resource.
        if (icon == null && iconResource != null) {
            try {
                Resources res = context.getPackageManager().getResourcesForApplication(iconResource.packageName);
                // The resource is named in full, so no type or package is passed.
                int id = res.getIdentifier(iconResource.resourceName, null, null);
                icon = ShortcutInfo.toBitmap(res.getDrawable(id, null));
            } catch (Exception e) {
                // A resource that cannot be loaded leaves icon null, so the fallback icon is used.
                Log.w(TAG, "Could not load shortcut icon: " + iconResource, e);
            }
        }
        ShortcutInfo info = new ShortcutInfo();
        // May be null when the request names no title.
        info.title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        info.intent = intent;
        info.setIcon(icon != null ? icon : fallbackIcon);
        return info;
    }

    // ---------------------------------------------------------------- current tapestry

    public static TapestryInfo getCurrentTapestry() {
        // One read of the volatile field, so the size and the get use the same list.
        ArrayList<TapestryInfo> breadcrumbs = sBreadcrumbs;
        return breadcrumbs.get(breadcrumbs.size() - 1);
    }

    public static String getCurrentTapestryGuid() {
        return getCurrentTapestry().guid;
    }

    public static String getCurrentTapestryTitle(Context context) {
        TapestryInfo tapestry = getCurrentTapestry();
        // The root placeholder, and any tapestry without a title, shows the home string.
        return tapestry.title != null ? tapestry.title : context.getString(R.string.root_tapestry_home);
    }

    /** 0 on the root, 1 in a top-level tapestry, and so on. */
    public static int getCurrentLevelsDeep() {
        // For [root, A, B] this gives 2.
        return sBreadcrumbs.size() - 1;
    }

    /** The titles of the breadcrumb from the root to the current tapestry, comma separated. */
    public static String getBreadcrumbsAsCSV() {
        StringBuilder csv = new StringBuilder();
        String separator = "";
        // A null title gives an empty field. [root without title, "Books", "Read"] gives
        // ",Books,Read".
        for (TapestryInfo tapestry : sBreadcrumbs) {
            csv.append(separator).append(tapestry.title != null ? tapestry.title : "");
            separator = ",";
        }
        return csv.toString();
    }

    public static ItemInfo getItemInfoIfActive(String guid) {
        if (guid == null) {
            return null;
        }
        // The tapestry cache is checked first, then the home cache.
        ItemInfo item = sTapestryItems.get(guid);
        return item != null ? item : sHomeItems.get(guid);
    }

    /** The item being dragged is left out when the current tapestry is read again meanwhile. */
    public static void setCurrentDragItem(ItemInfo item) {
        // Null clears it, so the next loadChildren keeps every cluster item.
        sCurrentDragItem = item;
    }

    /** The reader's library sync is done, so the next one may start. */
    public static void setReaderSyncFinished() {
        LibrarySyncer.setPreviousReaderSyncInProgress(false);
    }

    public static void removeCachedItemsAfterPackagesRemoved(ArrayList<ItemInfo> removedItems) {
        // Only memory is cleared here; the rows are not touched.
        for (ItemInfo item : removedItems) {
            removeFromCache(item.guid);
        }
    }

    /** Tells the spine (or title) of the item's tapestry that an item left or joined it. */
    public static void updateTapestryChildCount(ItemInfo item, boolean removed) {
        ItemInfo parent = getItemInfoIfActive(item.parent_guid);
        if (parent instanceof TapestryInfo) {
            TapestryInfo tapestry = (TapestryInfo) parent;
            // Clamped at 0: removing from a count of 0 leaves it 0. Nothing happens when the
            // parent is not in memory.
            tapestry.setItemCount(Math.max(0, tapestry.childItemCount + (removed ? -1 : 1)));
        }
    }

    /** The item was just used or added: it becomes the hero of its tapestry's spine. */
    public static void updateTapestryHeroItem(ItemInfo item) {
        // Only a parent held in memory changes; the stored rows are not touched.
        ItemInfo parent = getItemInfoIfActive(item.parent_guid);
        if (parent instanceof TapestryInfo) {
            ((TapestryInfo) parent).setHeroItemInfo(item);
        }
    }

    // ---------------------------------------------------------------- adding and updating

    /** Stores the item in the container; with notify it also appears if its tapestry is shown. */
    public static void addItemToDatabase(Context context, ItemInfo item, String container, boolean notify) {
        item.container = container;
        // An item with no guid, or NO_ID, gets a fresh one before it is stored. The caller's
        // object keeps that guid.
        if (item.guid == null || ItemInfo.NO_ID.equals(item.guid)) {
            item.guid = LauncherProvider.generateNewGuid();
        }
        ContentValues values = new ContentValues();
        // The item writes its own columns; subclasses add theirs.
        item.onAddToDatabase(values);
        // Written without a change notification; the views learn of it only through bindAddedItem.
        context.getContentResolver().insert(Favorites.CONTENT_URI_NO_NOTIFICATION, values);
        if (notify) {
            // The same object goes into the caches if it is shown, so later changes to it show
            // without a reload.
            bindAddedItem(context, item);
        }
    }

    public static void addPinnedItem(Context context, ItemInfo item) {
        addPinnedItem(context, item, false);
    }

    /**
     * Stores an item placed in a tapestry; one that has no place in the cluster yet goes to the
     * end of it. With notify it also appears if its tapestry is shown.
     */
    public static void addPinnedItem(Context context, ItemInfo item, boolean notify) {
        // An item with no container is placed in the cluster.
        if (item.container == null || ItemInfo.NO_ID.equals(item.container)) {
            item.container = Favorites.CONTAINER_CLUSTER;
        }
        // Only a cluster item with neither order set is put at the end; orders the caller gave are
        // kept.
        if (Favorites.CONTAINER_CLUSTER.equals(item.container) && item.topOrder < 0 && item.bottomOrder < 0) {
            placeAtEnd(context, item);
        }
        addItemToDatabase(context, item, item.container, notify);
    }

    /** Stores a new item into the container, or moves a stored one there. */
    public static void addOrMoveItemInDatabase(Context context, ItemInfo item, String container, int whichFields) {
        // NO_ID marks an item that was never stored; any other guid is updated in place.
        if (ItemInfo.NO_ID.equals(item.guid)) {
            addItemToDatabase(context, item, container, false);
        } else {
            item.container = container;
            updateItemInDatabase(context, item, whichFields);
        }
    }

    public static void bulkAddContentValuesToDatabase(Context context, ContentValues[] values) {
        context.getContentResolver().bulkInsert(Favorites.CONTENT_URI_NO_NOTIFICATION, values);
    }

    /** Writes one subset of the item's fields (ItemInfo.FIELDS_* or a subclass's own). */
    public static void updateItemInDatabase(Context context, ItemInfo item, int whichFields) {
        // Items never stored have no row to update, so nothing is written.
        if (item.guid == null || ItemInfo.NO_ID.equals(item.guid)) {
            return;
        }
        ContentValues values = new ContentValues();
        item.onAddToDatabase(values, whichFields);
        // A subset the item writes nothing for sends no update.
        if (values.size() > 0) {
            context.getContentResolver().update(Favorites.getContentUri(item.guid, false), values, null, null);
        }
    }

    public static void updateItemsInDatabase(Context context, List<? extends ItemInfo> items, int whichFields) {
        for (ItemInfo item : items) {
            updateItemInDatabase(context, item, whichFields);
        }
    }

    /** The cluster renumbered these items' orders. */
    public static void notifyItemsChanged(Context context, HashMap<String, ItemInfo> items) {
        // Only the position subset is written for each item.
        updateItemsInDatabase(context, new ArrayList<ItemInfo>(items.values()), ItemInfo.FIELDS_POSITION);
    }

    /** Subset 5 of a pinned item: its picture and the picture's aspect ratio. */
    public static void updateImageValuesForItem(Context context, Uri imageUri, float aspectRatio,
                                                PinnedItemInfo item) {
        item.imageUri = imageUri;
        item.imageAspectRatio = aspectRatio;
        updateItemInDatabase(context, item, 5);
    }

    /** Stores the reader's last-read date of a book wherever it is, and re-sorts if shown. */
    public static void updateDateLastReadForBookId(Context context, final String contentId, final long dateLastRead) {
        ContentValues values = new ContentValues();
        // The MRU counter takes the same value, so the hero choice in computeMetadata follows the
        // last reading.
        values.put(BookInfo.COLUMN_DATE_LAST_READ, dateLastRead);
        values.put(Favorites.MRU_COUNTER, dateLastRead);
        // Every book, magazine or stack row with this content id is updated, in any tapestry.
        context.getContentResolver().update(Favorites.CONTENT_URI_NO_NOTIFICATION, values,
                BookInfo.COLUMN_CONTENT_ID + "=? AND " + KOBO_TYPES_SELECTION, withKoboTypes(contentId));
        // The callbacks are fetched on the calling thread; the in-memory items are updated on the
        // main thread.
        final Callbacks callbacks = getCallbacks(context);
        runOnMainThread(new Runnable() {
            public void run() {
                for (ItemInfo item : getActiveItems().values()) {
                    // Every active book with this volume id is updated, on every row and in both
                    // caches.
                    if (item instanceof BookInfo && contentId.equals(((BookInfo) item).volumeID)) {
                        ((BookInfo) item).dateLastRead = dateLastRead;
                        item.mruCounter = dateLastRead;
                    }
                }
                if (callbacks != null) {
                    HashMap<String, Long> changed = new HashMap<String, Long>();
                    changed.put(contentId, dateLastRead);
                    callbacks.dateLastReadCacheChanged(changed);
                }
            }
        });
    }

    /** Sets the bits addFlags and clears the bits removeFlags of a tapestry's status. */
    public static void updateTapestryStatus(Context context, final String guid, int addFlags, int removeFlags) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(Favorites.CONTENT_URI_NO_NOTIFICATION, new String[] {Favorites.STATUS},
                Favorites.GUID + "=?", new String[] {guid}, null);
        if (c == null) {
            return;
        }
        final int status;
        try {
            // A missing row, like a null cursor, writes nothing and changes no view.
            if (!c.moveToFirst()) {
                return;
            }
            // Example: stored 0x3, add 0x4, remove 0x1 gives (0x3 | 0x4) & ~0x1 = 0x6. A bit in
            // both masks ends up cleared.
            status = (c.getInt(0) | addFlags) & ~removeFlags;
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put(Favorites.STATUS, status);
        resolver.update(Favorites.getContentUri(guid, false), values, null, null);
        runOnMainThread(new Runnable() {
            public void run() {
                // The in-memory tapestry gets the same value through its setter, so its view
                // updates.
                ItemInfo item = getItemInfoIfActive(guid);
                if (item instanceof TapestryInfo) {
                    ((TapestryInfo) item).setStatus(status);
                }
            }
        });
    }

    public static void updateTapestryShelfId(Context context, TapestryInfo tapestry, String shelfId) {
        // Keeps the current title, so only the shelf id changes.
        updateTapestryShelfInfo(context, tapestry, shelfId, tapestry.title);
    }

    /** Subset 6 of a tapestry: the reader shelf it mirrors and its title. */
    public static void updateTapestryShelfInfo(Context context, TapestryInfo tapestry, final String shelfId,
                                               final String title) {
        // The object passed in is changed before the write; the in-memory copy shown, if any, is
        // updated on the main thread.
        tapestry.shelfId = shelfId;
        tapestry.title = title;
        updateItemInDatabase(context, tapestry, 6);
        final String guid = tapestry.guid;
        runOnMainThread(new Runnable() {
            public void run() {
                ItemInfo item = getItemInfoIfActive(guid);
                if (item instanceof TapestryInfo) {
                    ((TapestryInfo) item).shelfId = shelfId;
                    ((TapestryInfo) item).setTitle(title);
                }
            }
        });
    }

    // ---------------------------------------------------------------- new tapestries

    /**
     * Creates a tapestry in parentGuid, then runs finish (with the tapestry) on the main thread.
     * With notify the tapestry's spine is also added if its parent is shown.
     */
    public static void addNewTapestryInfo(Context context, TapestryCreateFinishRunnable finish,
                                          String parentGuid, String title, boolean notify) {
        TapestryInfo tapestry = createTapestry(context, parentGuid, title);
        // Stored at the end of its siblings (createTapestry gave it orders).
        addItemToDatabase(context, tapestry, Favorites.CONTAINER_CLUSTER, notify);
        // Without notify, a tapestry made in the one shown still goes into the cache. The finish
        // runnable can then find it with getItemInfoIfActive.
        if (!notify && parentGuid.equals(getCurrentTapestryGuid())) {
            sTapestryItems.put(tapestry.guid, tapestry);
        }
        if (finish != null) {
            finish.setTapestry(tapestry);
            // Always posted, even from the main thread, so finish runs after the current work
            // returns.
            new Handler(Looper.getMainLooper()).post(finish);
        }
    }

    /** A root tapestry mirroring a reader shelf. */
    public static TapestryInfo addNewShelfTapestryInfo(Context context, String title, String shelfId, boolean notify) {
        // Root tapestries mirroring a shelf get the same orders, colour and height rules as any
        // other.
        TapestryInfo tapestry = createTapestry(context, Favorites.ROOT_TAPESTRY_GUID, title);
        tapestry.shelfId = shelfId;
        addItemToDatabase(context, tapestry, Favorites.CONTAINER_CLUSTER, notify);
        return tapestry;
    }

    /**
     * The tapestry of one magazine publication, under the magazines list. Like the list it is
     * filled by the sync only; a sideloaded publication may be renamed.
     */
    public static TapestryInfo addNewMagazineTapestryInfo(Context context, String parentGuid, String title,
                                                          String publicationId, boolean isSideloaded,
                                                          boolean notify) {
        TapestryInfo tapestry = createTapestry(context, parentGuid, title);
        tapestry.publicationId = publicationId;
        tapestry.status = 0x40 | 0x80 | 0x100 | (isSideloaded ? 0 : 0x20);
        addItemToDatabase(context, tapestry, Favorites.CONTAINER_CLUSTER, notify);
        // When the set is known it learns the new guid. Otherwise it stays null and is read in
        // full later.
        HashSet<String> publicationGuids = sMagazinePublicationGuids;
        if (publicationGuids != null) {
            publicationGuids.add(tapestry.guid);
        }
        return tapestry;
    }

    /** A new tapestry after its siblings, with colour and height differing from the last two. */
    private static TapestryInfo createTapestry(Context context, String parentGuid, String title) {
        TapestryInfo tapestry = new TapestryInfo();
        tapestry.parent_guid = parentGuid;
        tapestry.title = title;
        int[] colors = {ThemeController.NO_INDEX, ThemeController.NO_INDEX};
        int[] heights = {ThemeController.NO_INDEX, ThemeController.NO_INDEX};
        int maxOrder = 0;
        // Sibling tapestries by top order, highest first. colors[0] and heights[0] come from the
        // last sibling, index 1 from the one before.
        Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI_NO_NOTIFICATION,
                new String[] {Favorites.TOP_ORDER, TapestryInfo.COLUMN_COLOR_INDEX, TapestryInfo.COLUMN_HEIGHT_INDEX},
                Favorites.PARENT_GUID + "=? AND " + Favorites.ITEM_TYPE + "=?",
                new String[] {parentGuid, String.valueOf(Favorites.ITEM_TYPE_TAPESTRY)}, Favorites.TOP_ORDER + " DESC");
        if (c != null) {
            try {
                // At most two rows are read. With none, both stay NO_INDEX and maxOrder stays 0.
                for (int i = 0; i < 2 && c.moveToNext(); i++) {
                    // The first row holds the highest order. Example: siblings at 512 and 384 give
                    // 512, and the new tapestry gets 640 on both rows. With no siblings it gets
                    // 128.
                    maxOrder = Math.max(maxOrder, c.getInt(0));
                    // A null column counts as NO_INDEX.
                    colors[i] = c.isNull(1) ? ThemeController.NO_INDEX : c.getInt(1);
                    heights[i] = c.isNull(2) ? ThemeController.NO_INDEX : c.getInt(2);
                }
            } finally {
                c.close();
            }
        }
        tapestry.colorIndex = ThemeController.getColorIndex(colors[0], colors[1]);
        tapestry.setHeightIndex(ThemeController.getHeightIndex(heights[0], heights[1]));
        // Both orders are equal; tapestries always have both set.
        tapestry.topOrder = tapestry.bottomOrder = maxOrder + ORDER_STEP;
        // Not stored here; the callers store it.
        return tapestry;
    }

    // ---------------------------------------------------------------- cloning and moving

    /**
     * Items of a smart tapestry stay there (its sync owns them): a copy goes elsewhere instead.
     * With inCurrentTapestry an item dropped back into the tapestry shown, its own, is not copied.
     */
    public static ItemInfo cloneIfNeeded(ItemInfo item, boolean inCurrentTapestry) {
        // Items that are not cloneable, not yet stored, or not in a smart tapestry are used as
        // they are.
        if (!(item instanceof CloneableInfo) || ItemInfo.NO_ID.equals(item.guid)
                || !Favorites.isSmartTapestry(item.parent_guid)) {
            return item;
        }
        // A drop back into the smart tapestry shown, which holds it, keeps the item itself.
        if (inCurrentTapestry && item.parent_guid.equals(getCurrentTapestryGuid())) {
            return item;
        }
        return ((CloneableInfo) item).clone();
    }

    /**
     * Puts the item (or, for an item a smart tapestry keeps, a copy of it) at the end of the
     * destination tapestry; a null destination means the item's parent_guid.
     */
    public static void cloneOrMove(Context context, TapestryInfo destination, ItemInfo item) {
        // A null destination moves the item within its own tapestry, which only places it at the
        // end again.
        String destinationGuid = destination != null ? destination.guid : item.parent_guid;
        String source = item.parent_guid;
        ItemInfo target = item;
        // A clone is considered only for a stored item going to another tapestry.
        if (!ItemInfo.NO_ID.equals(item.guid) && !destinationGuid.equals(source)) {
            target = cloneIfNeeded(item, false);
        }
        String oldParent = moveItem(context, destinationGuid, target);
        // The source, the old parent read from the database, and the destination are all
        // refreshed. Duplicates and a null old parent are skipped there.
        refreshActiveTapestries(context, source, oldParent, destinationGuid);
    }

    public static void moveItemIntoTapestry(Context context, TapestryInfo destination, ItemInfo item,
                                            boolean refreshTapestries) {
        // The item is always moved, never copied, even out of a smart tapestry.
        String oldParent = moveItem(context, destination.guid, item);
        if (refreshTapestries) {
            refreshActiveTapestries(context, oldParent, destination.guid);
        }
    }

    /**
     * Stores the item at the end of the destination's cluster (or among its spines); a shortcut
     * gets an app bar of its own there. Returns the tapestry the item left, if it was stored.
     */
    private static String moveItem(Context context, String destinationGuid, ItemInfo item) {
        boolean isNew = ItemInfo.NO_ID.equals(item.guid);
        // Read from the row, not from the item, in case the object in memory is out of date. Null
        // for a new item.
        String oldParent = isNew ? null : getParentGuidFromDatabase(context, item.guid);
        item.parent_guid = destinationGuid;
        // Old cells and orders are cleared so placeAtEnd works from the destination alone.
        item.cellX = item.cellY = -1;
        item.topOrder = item.bottomOrder = -1;
        if (item instanceof ShortcutInfo) {
            // A shortcut cannot stand alone in a cluster. A new bar is stored first at the end of
            // the destination, then the shortcut goes into it at position 0.
            AppBarInfo appBar = new AppBarInfo();
            appBar.parent_guid = destinationGuid;
            addPinnedItem(context, appBar, false);
            item.container = appBar.guid;
            ((ShortcutInfo) item).position = 0;
        } else {
            item.container = Favorites.CONTAINER_CLUSTER;
            placeAtEnd(context, item);
        }
        if (isNew) {
            addItemToDatabase(context, item, item.container, false);
        } else {
            // Only the position subset is written, which must include the parent, container and
            // orders.
            updateItemInDatabase(context, item, ItemInfo.FIELDS_POSITION);
        }
        if (item instanceof AppBarInfo && !isNew) {
            // The bar's shortcuts belong to the tapestry the bar is in.
            ContentValues values = new ContentValues();
            values.put(Favorites.PARENT_GUID, destinationGuid);
            // Updated by container, so every shortcut row of the bar follows, not only those
            // loaded into the object.
            context.getContentResolver().update(Favorites.CONTENT_URI_NO_NOTIFICATION, values,
                    Favorites.CONTAINER + "=?", new String[] {item.guid});
            for (ShortcutInfo shortcut : ((AppBarInfo) item).getContents()) {
                shortcut.parent_guid = destinationGuid;
            }
        }
        // An item moved out of the tapestry shown leaves both caches. One moved into it is not
        // added here.
        if (!destinationGuid.equals(getCurrentTapestryGuid())) {
            sTapestryItems.remove(item.guid);
            sHomeItems.remove(item.guid);
        }
        return oldParent;
    }

    /**
     * Gives an item orders after the last of the destination's items: a tapestry after its
     * sibling spines, a tall item on both rows, any other on the row holding fewer items.
     */
    private static void placeAtEnd(Context context, ItemInfo item) {
        boolean isTapestry = item instanceof TapestryInfo;
        int maxTop = 0;
        int maxBottom = 0;
        int topCount = 0;
        int bottomCount = 0;
        // Only cluster rows of the same kind are counted: tapestries among tapestries, any other
        // item among non-tapestries. item.parent_guid must already name the destination.
        Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI_NO_NOTIFICATION,
                new String[] {Favorites.TOP_ORDER, Favorites.BOTTOM_ORDER},
                Favorites.PARENT_GUID + "=? AND " + Favorites.CONTAINER + "=? AND " + Favorites.ITEM_TYPE
                        + (isTapestry ? "=?" : "<>?"),
                new String[] {item.parent_guid, Favorites.CONTAINER_CLUSTER,
                        String.valueOf(Favorites.ITEM_TYPE_TAPESTRY)}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int top = c.getInt(0);
                    int bottom = c.getInt(1);
                    // A negative order means the row is not on that row of the cluster. A tall
                    // item counts on both rows.
                    if (top >= 0) {
                        topCount++;
                        maxTop = Math.max(maxTop, top);
                    }
                    if (bottom >= 0) {
                        bottomCount++;
                        maxBottom = Math.max(maxBottom, bottom);
                    }
                }
            } finally {
                c.close();
            }
        }
        if (isTapestry || ClusterLayout.isDoubleItemHeight(context, item)) {
            // Example: rows (128, -1), (-1, 128) and a tall one (256, 256) give counts 2 and 2,
            // maxTop 256 and maxBottom 256. A normal item then gets top 384 with bottom -1. A tall
            // one or a tapestry gets 384 on both.
            item.topOrder = item.bottomOrder = Math.max(maxTop, maxBottom) + ORDER_STEP;
        } else if (topCount <= bottomCount) {
            item.topOrder = maxTop + ORDER_STEP;
            item.bottomOrder = -1;
        } else {
            item.bottomOrder = maxBottom + ORDER_STEP;
            item.topOrder = -1;
        }
    }

    /** Takes a shortcut that moved elsewhere out of the app bar shown; an emptied bar goes too. */
    public static void removeShortcutFromContainer(Context context, ShortcutInfo shortcut) {
        for (ItemInfo item : getActiveItems().values()) {
            // Only bars held in memory are searched, and only the first holding the shortcut is
            // changed. The shortcut's row is not touched.
            if (item instanceof AppBarInfo && ((AppBarInfo) item).getContents().contains(shortcut)) {
                AppBarInfo appBar = (AppBarInfo) item;
                appBar.remove(shortcut);
                // An emptied bar in the cluster is deleted and its view removed; the dashboard bar
                // stays even when empty.
                if (appBar.getContents().isEmpty()
                        && !Favorites.CONTAINER_DASHBOARD.equals(appBar.container)) {
                    deleteItemFromDatabase(context, appBar, true);
                }
                return;
            }
        }
    }

    // ---------------------------------------------------------------- deleting

    /** Deletes the item and what it holds; with notify its view goes too. */
    public static void deleteItemFromDatabase(Context context, ItemInfo item, boolean notify) {
        // Rows first, then memory. For a tapestry this also deletes everything under it.
        deleteRowAndContents(context, item.guid);
        ItemInfo active = removeFromCache(item.guid);
        if (notify) {
            // The active object is used for unbinding when there is one, since that is the one the
            // views hold.
            unbindDeletedItems(context, Collections.singletonList(active != null ? active : item));
        }
    }

    public static void deleteItemFromDatabase(Context context, String guid, boolean notify) {
        deleteItemsFromDatabase(context, Collections.singletonList(guid), notify);
    }

    /** Deletes the rows and what they hold; with notify the views of those shown go too. */
    public static void deleteItemsFromDatabase(Context context, Collection<String> guids, boolean notify) {
        ArrayList<ItemInfo> deleted = new ArrayList<ItemInfo>();
        for (String guid : guids) {
            deleteRowAndContents(context, guid);
            ItemInfo active = removeFromCache(guid);
            // Guids not held in memory are only deleted; they have no view to remove.
            if (active != null) {
                deleted.add(active);
            }
        }
        if (notify && !deleted.isEmpty()) {
            unbindDeletedItems(context, deleted);
        }
    }

    /** The user removed these items: they leave the database and the screen. */
    public static void deleteMultiTypeItems(Context context, List<ItemInfo> items) {
        for (ItemInfo item : items) {
            deleteItemFromDatabase(context, item, true);
            if (item instanceof LauncherAppWidgetInfo) {
                // A removed widget gives its id, and the view kept for it, back to the host.
                ((Launcher) context).getAppWidgetHost().deleteAppWidgetId(((LauncherAppWidgetInfo) item).appWidgetId);
            }
        }
        // Refreshes the spine data of the tapestry shown; nothing happens when it is not in the
        // tapestry cache.
        refreshActiveTapestries(context, getCurrentTapestryGuid());
    }

    public static void deleteItemsFromPocketTapestry(Context context, LauncherModel model, boolean notify) {
        // Deleted without notify, because the reload below rebuilds the cluster as a whole.
        deleteItemsFromDatabase(context, loadGuids(context, Favorites.PARENT_GUID + "=?",
                Favorites.POCKET_TAPESTRY_GUID), false);
        if (notify && model != null) {
            model.reloadPocketTapestry();
        }
    }

    /** The reader's user logged out: every book, magazine, stack and publication tapestry goes. */
    public static void deleteKoboUserItemsFromDatabase(Context context) {
        // Every book, magazine and stack row, plus every tapestry directly under the magazines
        // list. deleteRowAndContents removes what those tapestries hold.
        ArrayList<String> guids = loadGuids(context, KOBO_TYPES_SELECTION, KOBO_TYPES);
        guids.addAll(loadGuids(context, Favorites.PARENT_GUID + "=? AND " + Favorites.ITEM_TYPE + "=?",
                Favorites.MAGAZINES_TAPESTRY_GUID, String.valueOf(Favorites.ITEM_TYPE_TAPESTRY)));
        deleteItemsFromDatabase(context, guids, true);
        // The drag's content lookups and the known publication tapestries refer to rows just
        // deleted, so both are reset.
        synchronized (sTapestryGuidsWithContentId) {
            sTapestryGuidsWithContentId.clear();
        }
        sMagazinePublicationGuids = null;
        // Null when the application is not LauncherApplication; then no spine refresh is posted.
        LauncherModel model = getModel(context);
        if (model != null) {
            model.refreshTapestryMetadata();
        }
    }

    /** The tapestry's shelf is gone from the reader, so are the books the shelf put there. */
    public static void deleteAllBooksFromTapestryBySync(Context context, String tapestryGuid) {
        // Only book rows go; magazines and stacks in the tapestry stay.
        deleteItemsFromDatabase(context, loadGuids(context, Favorites.PARENT_GUID + "=? AND "
                + Favorites.ITEM_TYPE + "=?", tapestryGuid, String.valueOf(Favorites.ITEM_TYPE_BOOK)), true);
    }

    /** The book left the reader's library: it goes from every tapestry the sync does not keep. */
    public static void deleteBookFromAllNonSmartTapestries(Context context, String contentId) {
        ArrayList<String> guids = new ArrayList<String>();
        // A null parent searches every tapestry. Each entry pairs an item guid with the guid of
        // its tapestry.
        for (Map.Entry<String, String> entry : getContentItemGuidsForContentId(context, contentId, null).entrySet()) {
            if (!Favorites.isSmartTapestry(entry.getValue())) {
                guids.add(entry.getKey());
            }
        }
        deleteItemsFromDatabase(context, guids, true);
    }

    /** Keeps one book item per content id in the tapestry. */
    public static void deleteDuplicateBooksFromTapestry(Context context, String tapestryGuid) {
        // The first row read for each volume id stays, and the later ones are deleted. The query
        // has no sort order.
        HashSet<String> seen = new HashSet<String>();
        ArrayList<String> duplicates = new ArrayList<String>();
        for (ItemInfo item : loadItems(context, Favorites.PARENT_GUID + "=? AND " + KOBO_TYPES_SELECTION,
                withKoboTypes(tapestryGuid))) {
            // This cast assumes each of the three selected types loads as a BookInfo.
            if (!seen.add(((BookInfo) item).volumeID)) {
                duplicates.add(item.guid);
            }
        }
        deleteItemsFromDatabase(context, duplicates, true);
    }

    /** Deletes a row, the rows an app bar holds and, for a tapestry, everything under it. */
    private static void deleteRowAndContents(Context context, String guid) {
        // The root is never deleted, and neither are a null guid or NO_ID.
        if (guid == null || ItemInfo.NO_ID.equals(guid) || Favorites.isRootTapestry(guid)) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        ArrayDeque<String> pending = new ArrayDeque<String>();
        pending.add(guid);
        // Breadth first. The tapestries directly under each guid are queued before its rows go,
        // because the delete removes the rows that would find them. Deleting A, which holds B: A's
        // children, A's app bar shortcuts and A go, then B's rows.
        while (!pending.isEmpty()) {
            String next = pending.poll();
            pending.addAll(loadGuids(context, Favorites.PARENT_GUID + "=? AND " + Favorites.ITEM_TYPE + "=?",
                    next, String.valueOf(Favorites.ITEM_TYPE_TAPESTRY)));
            // Matches the item itself, the rows it holds as a tapestry, and the shortcuts it holds
            // as an app bar.
            resolver.delete(Favorites.CONTENT_URI_NO_NOTIFICATION,
                    Favorites.PARENT_GUID + "=? OR " + Favorites.CONTAINER + "=? OR " + Favorites.GUID + "=?",
                    new String[] {next, next, next});
        }
    }

    private static ItemInfo removeFromCache(String guid) {
        if (guid == null) {
            return null;
        }
        // Removed from both maps; the tapestry cache's object is returned when both held one.
        ItemInfo item = sTapestryItems.remove(guid);
        ItemInfo homeItem = sHomeItems.remove(guid);
        return item != null ? item : homeItem;
    }

    /** Takes the views of deleted items off the screen, on the main thread. */
    private static void unbindDeletedItems(Context context, final List<ItemInfo> items) {
        // Fetched on the calling thread; the views are changed on the main thread.
        final Callbacks callbacks = getCallbacks(context);
        runOnMainThread(new Runnable() {
            public void run() {
                for (ItemInfo item : items) {
                    AppBarInfo holder = null;
                    if (item instanceof ShortcutInfo) {
                        // A deleted shortcut is taken out of whichever bar in memory holds it, the
                        // last found if several do. This happens even with no callbacks.
                        for (ItemInfo active : getActiveItems().values()) {
                            if (active instanceof AppBarInfo && ((AppBarInfo) active).getContents().contains(item)) {
                                holder = (AppBarInfo) active;
                            }
                        }
                    }
                    if (holder != null) {
                        holder.remove((ShortcutInfo) item);
                    } else if (callbacks == null) {
                        continue;
                    } else if (Favorites.CONTAINER_STANDROID.equals(item.container)) {
                        callbacks.unbindDeletedStandroidItem(item);
                    } else if (item.parent_guid != null && item.parent_guid.equals(getCurrentTapestryGuid())) {
                        callbacks.unbindDeletedTapestryItem(item);
                    }
                }
            }
        });
    }

    /** With the item now stored, shows it if its tapestry (or the home screen) is on screen. */
    private static void bindAddedItem(Context context, final ItemInfo item) {
        final Callbacks callbacks = getCallbacks(context);
        runOnMainThread(new Runnable() {
            public void run() {
                // Home-screen items count only when their parent is the root. Other items count
                // only when they are in the cluster of the tapestry shown; the rest are neither
                // cached nor bound.
                boolean onHomeScreen = Favorites.CONTAINER_STANDROID.equals(item.container)
                        && Favorites.isRootTapestry(item.parent_guid);
                if (onHomeScreen) {
                    sHomeItems.put(item.guid, item);
                    if (callbacks != null) {
                        callbacks.bindStandroidItem(item);
                    }
                } else if (item.parent_guid != null && item.parent_guid.equals(getCurrentTapestryGuid())
                        && Favorites.CONTAINER_CLUSTER.equals(item.container)) {
                    sTapestryItems.put(item.guid, item);
                    if (callbacks != null) {
                        callbacks.bindTapestryItem(item);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- queries

    public static LauncherProvider getLauncherProvider(Context context) {
        // Null when no provider answers for the authority.
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(Favorites.AUTHORITY);
        if (client == null) {
            return null;
        }
        try {
            // Null when the provider does not run in this process. The client is released either
            // way.
            return (LauncherProvider) client.getLocalContentProvider();
        } finally {
            client.release();
        }
    }

    public static TapestryInfo getTapestryWithGuid(Context context, String guid) {
        if (guid == null) {
            return null;
        }
        // At most one row is expected; the first is used.
        ArrayList<ItemInfo> items = loadItems(context, Favorites.GUID + "=? AND " + Favorites.ITEM_TYPE + "=?",
                guid, String.valueOf(Favorites.ITEM_TYPE_TAPESTRY));
        return items.isEmpty() ? null : (TapestryInfo) items.get(0);
    }

    /** The tapestries mirroring the reader shelf (publication tapestries keep another id there). */
    public static ArrayList<TapestryInfo> getTapestryWithShelfId(Context context, String shelfId) {
        ArrayList<TapestryInfo> tapestries = new ArrayList<TapestryInfo>();
        if (shelfId == null) {
            return tapestries;
        }
        // The content container column holds the shelf id here; the parent test leaves out the
        // tapestries under the magazines list.
        for (ItemInfo item : loadItems(context, Favorites.ITEM_TYPE + "=? AND " + TapestryInfo.COLUMN_CONTENT_CONTAINER_ID
                        + "=? AND " + Favorites.PARENT_GUID + "<>?", String.valueOf(Favorites.ITEM_TYPE_TAPESTRY),
                shelfId, Favorites.MAGAZINES_TAPESTRY_GUID)) {
            tapestries.add((TapestryInfo) item);
        }
        return tapestries;
    }

    /** The tapestries a user made or a shelf gave: not the root, the smart or publication ones. */
    public static ArrayList<TapestryInfo> getAllNonSmartTapestries(Context context) {
        ArrayList<TapestryInfo> tapestries = new ArrayList<TapestryInfo>();
        for (ItemInfo item : loadItems(context, Favorites.ITEM_TYPE + "=? AND " + Favorites.PARENT_GUID + "<>?",
                String.valueOf(Favorites.ITEM_TYPE_TAPESTRY), Favorites.MAGAZINES_TAPESTRY_GUID)) {
            // The magazines list itself passes the parent test, so isSmartTapestry decides whether
            // it is kept.
            if (!Favorites.isRootTapestry(item.guid) && !Favorites.isSmartTapestry(item.guid)) {
                tapestries.add((TapestryInfo) item);
            }
        }
        return tapestries;
    }

    public static ArrayList<ItemInfo> getAllStandroidItems(Context context) {
        // Rows of every tapestry whose container is the standroid, not only those loaded in
        // memory.
        return loadItems(context, Favorites.CONTAINER + "=?", Favorites.CONTAINER_STANDROID);
    }

    /** Guids of the items of one type in a tapestry whose column holds one of the values. */
    public static ArrayList<String> getGuidsForItemInfos(Context context, String parentGuid, int itemType,
                                                         String column, ArrayList<String> values) {
        ArrayList<String> guids = new ArrayList<String>();
        // The column is written into the statement text rather than passed as an argument, so only
        // letters, digits and underscores are accepted.
        if (!column.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Not a column: " + column);
        }
        // Example: 2000 values make queries of 900, 900 and 200. Each has two more arguments, well
        // under SQLite's limit. No values means no query and an empty list.
        for (int start = 0; start < values.size(); start += MAX_SQL_ARGS) {
            List<String> chunk = values.subList(start, Math.min(values.size(), start + MAX_SQL_ARGS));
            ArrayList<String> args = new ArrayList<String>();
            args.add(parentGuid);
            args.add(String.valueOf(itemType));
            args.addAll(chunk);
            guids.addAll(loadGuids(context, Favorites.PARENT_GUID + "=? AND " + Favorites.ITEM_TYPE + "=? AND "
                    + column + " IN (" + placeholders(chunk.size()) + ")", args.toArray(new String[args.size()])));
        }
        return guids;
    }

    /** Item guid to tapestry guid of every book, magazine or stack of the content id. */
    public static HashMap<String, String> getContentItemGuidsForContentId(Context context, String contentId,
                                                                          String parentGuid) {
        String selection = BookInfo.COLUMN_CONTENT_ID + "=? AND " + KOBO_TYPES_SELECTION;
        String[] args = withKoboTypes(contentId);
        // A non-null parent narrows the search to one tapestry by adding one more argument at the
        // end.
        if (parentGuid != null) {
            selection += " AND " + Favorites.PARENT_GUID + "=?";
            args = Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = parentGuid;
        }
        return loadGuidToParent(context, selection, args);
    }

    /** Item guid to tapestry guid of the magazines of a publication in a tapestry. */
    public static HashMap<String, String> getContentItemGuidsForPublicationId(Context context, String publicationId,
                                                                              String parentGuid) {
        return loadGuidToParent(context, Favorites.ITEM_TYPE + "=? AND " + MagazineInfo.COLUMN_PUBLICATION_ID
                        + "=? AND " + Favorites.PARENT_GUID + "=?",
                String.valueOf(Favorites.ITEM_TYPE_MAGAZINE), publicationId, parentGuid);
    }

    public static String getPublicationIdForContentId(Context context, String contentId) {
        // The first magazine row of the content id that names a publication wins; null when none
        // does.
        for (ItemInfo item : loadItems(context, Favorites.ITEM_TYPE + "=? AND " + BookInfo.COLUMN_CONTENT_ID + "=?",
                String.valueOf(Favorites.ITEM_TYPE_MAGAZINE), contentId)) {
            if (((MagazineInfo) item).publicationId != null) {
                return ((MagazineInfo) item).publicationId;
            }
        }
        return null;
    }

    /** Publication id to guid of the publication's tapestry; refreshes the known guids too. */
    public static HashMap<String, String> getMagazinePublicationIdToTapestryGuid(Context context) {
        HashMap<String, String> result = new HashMap<String, String>();
        HashSet<String> guids = new HashSet<String>();
        // Every tapestry under the magazines list. Those without a publication id still join the
        // known guids, but not the map.
        for (TapestryInfo tapestry : getMagazinePublicationTapestries(context, null)) {
            guids.add(tapestry.guid);
            if (tapestry.publicationId != null) {
                result.put(tapestry.publicationId, tapestry.guid);
            }
        }
        // The set of known publication tapestries is replaced as a whole as a side effect.
        sMagazinePublicationGuids = guids;
        return result;
    }

    public static String getTapestryForPublicationId(Context context, String publicationId) {
        ArrayList<TapestryInfo> tapestries = getMagazinePublicationTapestries(context, publicationId);
        // The first matching tapestry when several mirror the same publication.
        return tapestries.isEmpty() ? null : tapestries.get(0).guid;
    }

    public static void loadMagazinePublicationGuidsIfNeeded(Context context) {
        // Read at most once until something sets the set back to null.
        if (sMagazinePublicationGuids == null) {
            getMagazinePublicationIdToTapestryGuid(context);
        }
    }

    public static boolean isMagazinePublicationTapestry(String guid) {
        // Read once from the volatile field; false while unknown.
        HashSet<String> guids = sMagazinePublicationGuids;
        return guids != null && guids.contains(guid);
    }

    private static ArrayList<TapestryInfo> getMagazinePublicationTapestries(Context context, String publicationId) {
        ArrayList<TapestryInfo> tapestries = new ArrayList<TapestryInfo>();
        String selection = Favorites.PARENT_GUID + "=? AND " + Favorites.ITEM_TYPE + "=?";
        String[] args = {Favorites.MAGAZINES_TAPESTRY_GUID, String.valueOf(Favorites.ITEM_TYPE_TAPESTRY)};
        if (publicationId != null) {
            // With a publication id, the content container column is matched against it.
            selection += " AND " + TapestryInfo.COLUMN_CONTENT_CONTAINER_ID + "=?";
            args = new String[] {args[0], args[1], publicationId};
        }
        for (ItemInfo item : loadItems(context, selection, args)) {
            tapestries.add((TapestryInfo) item);
        }
        return tapestries;
    }

    public static boolean isBookInTapestry(Context context, String tapestryGuid, String volumeId) {
        // Reads the database; the overload below reads only the lookup built for a drag.
        return volumeId != null && !getContentItemGuidsForContentId(context, volumeId, tapestryGuid).isEmpty();
    }

    /** From what setTapestryGuidsWithContentId and appendToTapestryGuidsWithContentId read. */
    public static boolean isBookInTapestry(String tapestryGuid, String volumeId) {
        synchronized (sTapestryGuidsWithContentId) {
            // Content ids never read give false.
            HashSet<String> tapestries = sTapestryGuidsWithContentId.get(volumeId);
            return tapestries != null && tapestries.contains(tapestryGuid);
        }
    }

    /** Reads which tapestries hold the content being dragged, for isBookInTapestry. */
    public static void setTapestryGuidsWithContentId(Context context, String contentId) {
        // Cleared under the lock, then filled again by the call below; isBookInTapestry answers
        // false for the content in between.
        synchronized (sTapestryGuidsWithContentId) {
            sTapestryGuidsWithContentId.clear();
        }
        appendToTapestryGuidsWithContentId(context, new String[] {contentId});
    }

    public static void appendToTapestryGuidsWithContentId(Context context, String[] contentIds) {
        for (String contentId : contentIds) {
            // The database is read outside the lock; only the put holds it. The set holds the
            // guids of every tapestry with a book, magazine or stack of the content id.
            HashSet<String> tapestries =
                    new HashSet<String>(getContentItemGuidsForContentId(context, contentId, null).values());
            synchronized (sTapestryGuidsWithContentId) {
                sTapestryGuidsWithContentId.put(contentId, tapestries);
            }
        }
    }

    // ---------------------------------------------------------------- export

    /**
     * One tapestry for export: its row (the root's too, which import writes on a fresh database),
     * the rows of its items and the guids of its sub-tapestries, which are added to fileNames to be
     * exported next. With onlyUniqueContent what a sync puts back is left out: the contents of
     * the smart and publication tapestries.
     */
    public static TapestryGsonWrapper getWrapperForTapestry(Context context, String tapestryGuid,
                                                            ArrayList<String> fileNames, boolean onlyUniqueContent) {
        TapestryGsonWrapper wrapper = new TapestryGsonWrapper();
        // Null when the tapestry's row is missing; the contents are still read.
        wrapper.tapestryInfo = getTapestryWithGuid(context, tapestryGuid);
        ArrayList<ContentValues> contents = new ArrayList<ContentValues>();
        ArrayList<String> subTapestries = new ArrayList<String>();
        // With onlyUniqueContent, a smart or publication tapestry exports its row alone. It gives
        // no contents and no sub-tapestry names, so nothing under it follows.
        if (!onlyUniqueContent || !isSyncedTapestry(context, tapestryGuid)) {
            Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI_NO_NOTIFICATION, null,
                    Favorites.PARENT_GUID + "=?", new String[] {tapestryGuid}, null);
            if (c != null) {
                try {
                    int typeIndex = c.getColumnIndexOrThrow(Favorites.ITEM_TYPE);
                    int guidIndex = c.getColumnIndexOrThrow(Favorites.GUID);
                    while (c.moveToNext()) {
                        // Sub-tapestries are not stored as contents; their guids become the names
                        // of the next files to export.
                        if (c.getInt(typeIndex) == Favorites.ITEM_TYPE_TAPESTRY) {
                            subTapestries.add(c.getString(guidIndex));
                        } else {
                            contents.add(rowToValues(c));
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
        // The caller's list grows, so the caller can walk the whole tree by exporting each name it
        // receives.
        fileNames.addAll(subTapestries);
        wrapper.contents = contents.toArray(new ContentValues[contents.size()]);
        wrapper.subtapestryFileNames = subTapestries.toArray(new String[subTapestries.size()]);
        return wrapper;
    }

    /** The pictures of the items a unique export takes (see getWrapperForTapestry). */
    public static ArrayList<String> getImageUrisForUniqueExport(Context context) {
        ArrayList<String> uris = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI_NO_NOTIFICATION,
                new String[] {Favorites.IMAGE_URI, Favorites.PARENT_GUID}, Favorites.IMAGE_URI + " IS NOT NULL",
                null, null);
        if (c == null) {
            return uris;
        }
        try {
            while (c.moveToNext()) {
                // Pictures of items in smart or publication tapestries are left out, matching what
                // getWrapperForTapestry leaves out.
                if (!isSyncedTapestry(context, c.getString(1))) {
                    uris.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        return uris;
    }

    private static boolean isSyncedTapestry(Context context, String guid) {
        // Makes sure the publication tapestries are known before the check; it reads them only the
        // first time.
        loadMagazinePublicationGuidsIfNeeded(context);
        return Favorites.isSmartTapestry(guid) || isMagazinePublicationTapestry(guid);
    }

    /**
     * A row as values to store again elsewhere: icons are left out (they are made again from the
     * app), and a widget names its provider so it can be bound on import.
     */
    private static ContentValues rowToValues(Cursor c) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < c.getColumnCount(); i++) {
            String name = c.getColumnName(i);
            // Integers are kept as longs and floats as doubles. Other types, BLOBs included, are
            // dropped.
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(name, c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(name, c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(name, c.getString(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(name);
                    break;
                default:
                    break;
            }
        }
        String providerPackage = values.getAsString(LauncherAppWidgetInfo.COLUMN_PACKAGE_NAME);
        String providerClass = values.getAsString(LauncherAppWidgetInfo.COLUMN_PROVIDER_CLASS);
        // Compared as Integer.valueOf(...).equals, so a row whose type reads as null does not
        // throw.
        if (Integer.valueOf(Favorites.ITEM_TYPE_APPWIDGET).equals(values.getAsInteger(Favorites.ITEM_TYPE))
                && providerPackage != null && providerClass != null) {
            // Added only when both the provider package and class are present.
            values.put("componentName", new ComponentName(providerPackage, providerClass).flattenToString());
        }
        return values;
    }

    // ---------------------------------------------------------------- database reading

    /** The item of a row's type; null for a type the launcher does not store. */
    private static ItemInfo createItemInfo(int itemType) {
        // Application and shortcut rows both become a ShortcutInfo. An unknown type gives null,
        // and callers skip that row.
        switch (itemType) {
            case Favorites.ITEM_TYPE_APPLICATION:
            case Favorites.ITEM_TYPE_SHORTCUT:
                return new ShortcutInfo();
            case Favorites.ITEM_TYPE_APPWIDGET:
                return new LauncherAppWidgetInfo();
            case Favorites.ITEM_TYPE_TAPESTRY:
                return new TapestryInfo();
            case Favorites.ITEM_TYPE_BOOK:
                return new BookInfo();
            case Favorites.ITEM_TYPE_MAGAZINE:
                return new MagazineInfo();
            case Favorites.ITEM_TYPE_ALBUM:
                return new AlbumInfo();
            case Favorites.ITEM_TYPE_SONG:
                return new SongInfo();
            case Favorites.ITEM_TYPE_WEBSITE:
                return new WebsiteInfo();
            case Favorites.ITEM_TYPE_MOVIE:
                return new MovieInfo();
            case Favorites.ITEM_TYPE_IMAGE:
                return new ImageInfo();
            case Favorites.ITEM_TYPE_KOBO_TEXT:
                return new KoboTextInfo();
            case Favorites.ITEM_TYPE_PINNED:
                return new PinnedItemInfo();
            case Favorites.ITEM_TYPE_APPBAR:
                return new AppBarInfo();
            case Favorites.ITEM_TYPE_POCKET:
                return new PocketInfo();
            case Favorites.ITEM_TYPE_STACK:
                return new StackInfo();
            default:
                return null;
        }
    }

    private static ArrayList<ItemInfo> loadItems(Context context, String selection, String... args) {
        ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
        // A null projection returns every column, so each item can read all of its own.
        Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI_NO_NOTIFICATION, null, selection,
                args, null);
        if (c == null) {
            return items;
        }
        try {
            HashMap<String, Integer> indices = columnIndices(c);
            int typeIndex = indices.get(Favorites.ITEM_TYPE);
            while (c.moveToNext()) {
                // Rows of unknown types are skipped, so the list may be shorter than the cursor.
                ItemInfo item = createItemInfo(c.getInt(typeIndex));
                if (item != null) {
                    item.populateFromCursor(c, indices);
                    items.add(item);
                }
            }
        } finally {
            c.close();
        }
        return items;
    }

    private static ArrayList<String> loadGuids(Context context, String selection, String... args) {
        // From the keys of a HashMap, so the order is unspecified and duplicate guids appear once.
        return new ArrayList<String>(loadGuidToParent(context, selection, args).keySet());
    }

    private static HashMap<String, String> loadGuidToParent(Context context, String selection, String... args) {
        HashMap<String, String> result = new HashMap<String, String>();
        Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI_NO_NOTIFICATION,
                new String[] {Favorites.GUID, Favorites.PARENT_GUID}, selection, args, null);
        if (c == null) {
            return result;
        }
        try {
            while (c.moveToNext()) {
                // A guid met twice keeps the parent of its last row.
                result.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static String getParentGuidFromDatabase(Context context, String guid) {
        HashMap<String, String> row = loadGuidToParent(context, Favorites.GUID + "=?", guid);
        // Null when no row has the guid.
        return row.get(guid);
    }

    private static HashMap<String, Integer> columnIndices(Cursor c) {
        HashMap<String, Integer> indices = new HashMap<String, Integer>();
        for (int i = 0; i < c.getColumnCount(); i++) {
            // Maps column names to positions for populateFromCursor.
            indices.put(c.getColumnName(i), i);
        }
        return indices;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // 3 gives "?,?,?" and 0 gives an empty string.
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static String[] withKoboTypes(String first) {
        String[] args = new String[KOBO_TYPES.length + 1];
        args[0] = first;
        // For "abc" this gives {"abc", book, magazine, stack}, each type as a string.
        System.arraycopy(KOBO_TYPES, 0, args, 1, KOBO_TYPES.length);
        return args;
    }

    private static boolean isKoboType(int itemType) {
        return itemType == Favorites.ITEM_TYPE_BOOK || itemType == Favorites.ITEM_TYPE_MAGAZINE
                || itemType == Favorites.ITEM_TYPE_STACK;
    }

    // ---------------------------------------------------------------- threads

    private static LauncherModel getModel(Context context) {
        Context app = context.getApplicationContext();
        // Null when the application is not a LauncherApplication; static helpers then skip the
        // view calls.
        return app instanceof LauncherApplication ? ((LauncherApplication) app).getModel() : null;
    }

    private static Callbacks getCallbacks(Context context) {
        LauncherModel model = getModel(context);
        // Null when there is no model or initialize has not run.
        return model != null ? model.getCallbacks() : null;
    }

    /** The loader's thread; made again if it was stopped. */
    private static synchronized Handler getWorker() {
        // Synchronized, so two threads asking at once get the same thread rather than starting
        // two.
        if (sWorkerThread == null || !sWorkerThread.isAlive()) {
            sWorkerThread = new HandlerThread("launcher-loader");
            sWorkerThread.start();
            sWorker = new Handler(sWorkerThread.getLooper());
        }
        return sWorker;
    }

    /** Runs now when on the main thread, else posts there. */
    private static void runOnMainThread(Runnable r) {
        // On the main thread the runnable runs right away, before the caller returns. From any
        // other thread it is posted behind the main looper's queued work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
