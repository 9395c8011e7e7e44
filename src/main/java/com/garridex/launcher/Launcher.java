/*
 * The HOME activity. It builds the launcher's parts and joins them: the model of
 * LauncherApplication loads the launcher database and hands it to a ModelBinder, which binds it
 * into the Wall (the home pages and the tapestries); the DragController works on the DragLayer;
 * the TapestryTransitionController opens and closes tapestries; the MultiSelectManager, the search
 * bar, the widget host and controller, the activity feed and the all-apps pane hang off it. It is
 * also where Android reaches the parts: dialogs by id, activity results, back and HOME, Pocket's
 * sign-in return URI, memory trimming, and the clicks of item views (which launch the item, open a
 * tapestry from its spine or go back to a breadcrumb's tapestry, or toggle the item's selection
 * while multi-select is on). While it lives, the reader's download broadcasts and the shelf sync's
 * changes reach the wall, and the hourly library sync alarm is set.
 */
package com.garridex.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher2.AppsCustomizePagedView;
import com.android.launcher2.AppsCustomizeTabHost;
import com.android.launcher2.BubbleTextView;
import com.android.launcher2.CellLayout;
import com.android.launcher2.DragController;
import com.android.launcher2.DragLayer;
import com.android.launcher2.DragSource;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherAppWidgetHost;
import com.android.launcher2.LauncherApplication;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.ModelBinder;
import com.android.launcher2.ShortcutInfo;
import com.android.launcher2.Wall;
import com.garridex.launcher.activityfeed.ActivityFeedFragment;
import com.garridex.launcher.activityfeed.LauncherFlowAdapter;
import com.garridex.launcher.animation.TapestryTransitionController;
import com.garridex.launcher.helpers.PocketHelper;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.item.PocketMoreInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.library.BookFilteringDialog;
import com.garridex.launcher.library.BookSortingDialog;
import com.garridex.launcher.library.BooksReceiver;
import com.garridex.launcher.memory.MemoryChecker;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.pinning.view.PinnedBookView;
import com.garridex.launcher.pocket.PocketCompleteCallback;
import com.garridex.launcher.pocket.api.PocketAPIService;
import com.garridex.launcher.search.SearchContainer;
import com.garridex.launcher.sync.SyncHelper;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.analytics.HomeDashAnalyticsHelper;
import com.garridex.launcher.tapestry.view.BreadcrumbView;
import com.garridex.launcher.tapestry.view.TapestrySpineView;
import com.garridex.readerlibrary.external.IntentContract.HomePage;
import com.garridex.readerlibrary.flow.model.MultiSelectable;
import com.garridex.readerlibrary.util.DownloadStatusReceiver;

public class Launcher extends Activity implements View.OnClickListener {
    private static final String TAG = "Launcher";

    /** Started by the pinning guide to show the installed apps. */
    public static final String ACTION_OPEN_ALL_APPS = "com.garridex.launcher.OpenAllApps";

    public static final int DIALOG_SORT = 1;
    public static final int DIALOG_FILTER = 2;
    public static final int DIALOG_TAPESTRY_MENU = 3;
    public static final int DIALOG_IMPORT_CONTENT = 4;
    public static final int DIALOG_USER_PHOTO_MENU = 5;
    private static final int REQUEST_PICK_WALLPAPER = 10;
    public static final int REQUEST_PICK_PHOTO = 15;
    public static final int REQUEST_CROP_PHOTO = 16;

    private static final int RESTORE_SCREEN_ORIENTATION_DELAY = 500;
    private static final int ALL_APPS_TRANSITION_DURATION = 250;

    /** The all-apps pane, or the wall shown for a drag that began there (spring loaded). */
    private enum State { WALL, APPS, APPS_SPRING_LOADED }

    private final Handler mHandler = new Handler();
    /** The reader's download broadcasts, handed to a BooksReceiver while the launcher lives. */
    private final DownloadStatusReceiver mDownloadStatusReceiver = new DownloadStatusReceiver(new BooksReceiver());
    /** The shelf sync changed tapestries (a shelf gone empties its own): the spines are read again. */
    private final BroadcastReceiver mShelfSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mModel.refreshTapestryMetadata();
        }
    };

    private LauncherModel mModel;
    private ModelBinder mModelBinder;
    private MultiSelectManager mMultiSelectManager;
    private DragController mDragController;
    private DragLayer mDragLayer;
    private Wall mWall;
    private TapestryTransitionController mTapestryTransitionController;
    private SearchContainer mSearchContainer;
    private DropTargetBar mDropTargetBar;
    private AppWidgetManager mAppWidgetManager;
    private LauncherAppWidgetHost mAppWidgetHost;
    private WidgetController mWidgetController;
    private AppsCustomizeTabHost mAppsCustomizeTabHost;
    private AppsCustomizePagedView mAppsCustomizeContent;
    private LauncherFlowAdapter mFlowAdapter;
    private WallpaperVisibilityManager mWallpaperVisibilityManager;

    private State mState = State.WALL;
    private boolean mPaused;
    private boolean mOnResumeNeedsLoad;
    private boolean mWallLoading = true;
    private boolean mWaitingForInternalTaskToComplete;
    /** The live wallpaper from before the wallpaper chooser opened (null for a still image). */
    private ComponentName mWallpaperBeforeChooser;

    private final Runnable mUnlockScreenOrientation = new Runnable() {
        public void run() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModel = ((LauncherApplication) getApplication()).getModel();

        // The views reach these while they are inflated.
        mMultiSelectManager = new MultiSelectManager();
        mDragController = new DragController(this);
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        mAppWidgetHost = new LauncherAppWidgetHost(this);
        mAppWidgetHost.startListening();
        mWidgetController = new WidgetController(this);
        mModelBinder = new ModelBinder(this);
        mWallpaperVisibilityManager = new WallpaperVisibilityManager();

        setContentView(R.layout.tapestry_launcher);
        mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
        mWall = (Wall) findViewById(R.id.wall);
        mSearchContainer = (SearchContainer) findViewById(R.id.search_container);
        mDropTargetBar = (DropTargetBar) findViewById(R.id.drag_target_bar);
        mAppsCustomizeTabHost = (AppsCustomizeTabHost) findViewById(R.id.apps_customize_pane);
        mAppsCustomizeContent = (AppsCustomizePagedView) findViewById(R.id.apps_customize_pane_content);
        findViewById(R.id.all_apps_button).setOnClickListener(this);
        findViewById(R.id.market_button).setOnClickListener(this);

        mDragLayer.setup(mDragController);
        mDragController.addDragListener(mWall);
        mDragController.addDragListener(mDropTargetBar);
        mTapestryTransitionController = new TapestryTransitionController(this);
        mWall.setWallpaperDimension();

        if (savedInstanceState == null) {
            // On a restart the fragment manager brings the feed back by itself.
            getFragmentManager().beginTransaction()
                    .add(R.id.dashboardView, new ActivityFeedFragment()).commit();
        }
        if (ACTION_OPEN_ALL_APPS.equals(getIntent().getAction())) {
            showAllApps(false);
        }

        mModel.initialize(mModelBinder);
        mModel.startLoader();
        checkPocketAuthReturn(getIntent());
        registerReceiver(mDownloadStatusReceiver, DownloadStatusReceiver.getIntentFilter());
        registerReceiver(mShelfSyncReceiver, new IntentFilter("com.garridex.launcher.ShelfSyncTapestriesDirty"));
        SyncHelper.setSyncTimer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        mWaitingForInternalTaskToComplete = false;
        if (mOnResumeNeedsLoad) {
            mOnResumeNeedsLoad = false;
            mWallLoading = true;
            mModel.startLoader();
        }
        mWall.checkAndDisplayHomeDashToast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        if (mDragController.isDragging()) {
            mDragController.cancelDrag();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mUnlockScreenOrientation);
        mModel.initialize(null);
        unregisterReceiver(mDownloadStatusReceiver);
        unregisterReceiver(mShelfSyncReceiver);
        mWall.onDestroy();
        mAppWidgetHost.stopListening();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkPocketAuthReturn(intent);
        if (ACTION_OPEN_ALL_APPS.equals(intent.getAction())) {
            showAllApps(true);
        } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            // Only a launcher that was already in front animates its way home.
            goHome((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0);
        }
    }

    /** Pocket's sign-in page returns through its return URI: finish signing in, then sync Pocket. */
    private void checkPocketAuthReturn(Intent intent) {
        final Context context = getApplicationContext();
        PocketAPIService.getInstance(this).checkAndCompleteAuthentication(intent.getData(),
                new PocketCompleteCallback() {
                    @Override
                    public void onComplete() {
                        PocketHelper.syncPocket(context);
                    }

                    @Override
                    public void onFail() {
                        PocketHelper.forgetAuthentication(context);
                    }
                });
    }

    /**
     * HOME ends whatever is going on and goes back to the root's dashboard, except when the
     * launcher is only coming back from a task it started itself: then the user finds it as left.
     */
    private void goHome(boolean animate) {
        boolean returningFromTask = mWaitingForInternalTaskToComplete;
        mWaitingForInternalTaskToComplete = false;
        DialogManager.closeAllDialogs();
        if (mDragController.isDragging()) {
            mDragController.cancelDrag();
        }
        mSearchContainer.hideSearchBar();
        mMultiSelectManager.finishMultiSelect();
        if (mState != State.WALL) {
            showWall(animate);
            mState = State.WALL;
        }
        if (returningFromTask) {
            return;
        }
        if (!mWall.onRootTapestry()) {
            if (animate) {
                mTapestryTransitionController.gotoRootThenHomePage(HomePage.DASHBOARD);
            } else {
                mTapestryTransitionController.gotoRootThenHomePageWithoutAnimation(HomePage.DASHBOARD);
            }
        } else {
            mWall.gotoHomePage(animate, HomePage.DASHBOARD);
        }
    }

    @Override
    public void onBackPressed() {
        if (mDragController.isDragging()) {
            mDragController.cancelDrag();
        } else if (mSearchContainer.handleBackPressed()) {
            return;
        } else if (mMultiSelectManager.isActive()) {
            mMultiSelectManager.finishMultiSelect();
        } else if (mState == State.APPS) {
            showWall(true);
        } else if (!mWall.onRootTapestry()) {
            AnalyticsHelper.onTapestryCloseBackButton(this);
            mTapestryTransitionController.animateClosingToParentTapestry(mModel.getParentTapestry());
        }
        // The home activity itself is never left by back.
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SORT:
                return new BookSortingDialog(this);
            case DIALOG_FILTER:
                return new BookFilteringDialog(this);
            case DIALOG_TAPESTRY_MENU:
                return mWall.createTapestryContextMenuOnLongPress();
            case DIALOG_IMPORT_CONTENT:
                return mWall.createImportContentDialog();
            case DIALOG_USER_PHOTO_MENU:
                return mWall.getUserPhotoView().createMenu();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mWidgetController.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == REQUEST_PICK_PHOTO || requestCode == REQUEST_CROP_PHOTO) {
            mWall.getUserPhotoView().handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_PICK_WALLPAPER) {
            HomeDashAnalyticsHelper.onStandroidWallpaperChanged(this, resultCode, data, mWallpaperBeforeChooser);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        MemoryChecker.onTrimMemory(level);
    }

    // ====== clicks ======

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (mMultiSelectManager.isActive()) {
            if (tag instanceof MultiSelectable && !(v instanceof BreadcrumbView)) {
                toggleSelection((MultiSelectable) tag);
            }
        } else if (v.getId() == R.id.all_apps_button) {
            showAllApps(true);
        } else if (v.getId() == R.id.market_button) {
            startActivitySafely(marketIntent());
        } else if (v instanceof TapestrySpineView) {
            mTapestryTransitionController.animateOpeningTapestry((TapestrySpineView) v);
        } else if (v instanceof BreadcrumbView) {
            TapestryInfo tapestry = (TapestryInfo) tag;
            if (!tapestry.guid.equals(getCurrentTapestryGuid())) {
                mTapestryTransitionController.animateClosingToAncestorTapestry(tapestry);
            }
        } else if (v instanceof PinnedBookView) {
            // The book view tells the reader itself, then reports back through onItemLaunched.
            ((PinnedBookView) v).onClick(v);
        } else if (tag instanceof PocketMoreInfo) {
            PocketHelper.launchPocketApp(this);
        } else if (tag instanceof ShortcutInfo) {
            ShortcutInfo shortcut = (ShortcutInfo) tag;
            if (startActivitySafely(shortcut.intent)) {
                markUsed(shortcut);
                if (mWall.getDashboardAppBarView().getInfo().guid.equals(shortcut.container)) {
                    HomeDashAnalyticsHelper.onHomeDashAppLaunched(this, shortcut.title);
                } else if (onRootTapestry()) {
                    AnalyticsHelper.onStandroidAppOpened(this, shortcut.title);
                }
            }
        } else if (tag instanceof PinnedItemInfo) {
            PinnedItemInfo item = (PinnedItemInfo) tag;
            if (startActivitySafely(item.getIntent())) {
                onItemLaunched(v, item, null);
            }
        }
    }

    private void toggleSelection(MultiSelectable item) {
        if (mMultiSelectManager.isItemSelected(item)) {
            mMultiSelectManager.deselectItem(item);
        } else {
            mMultiSelectManager.selectItem(item);
        }
    }

    /** A book of the wall was opened in the reader. */
    public void onItemLaunched(PinnedBookView view, BookInfo book) {
        onItemLaunched(view, book, book.volumeID);
    }

    private void onItemLaunched(View view, ItemInfo item, String volumeId) {
        markUsed(item);
        AnalyticsHelper.onLaunchPinnedItemTapestry(this, item,
                mWall.getClusterLayout().getPositionForView(view), volumeId);
    }

    private void markUsed(ItemInfo item) {
        item.setMostRecentlyUsed();
        LauncherModel.updateItemInDatabase(this, item, ItemInfo.FIELDS_USED);
    }

    /** Starts another program's activity in its own task; false when nothing could be started. */
    private boolean startActivitySafely(Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "Unable to launch " + intent, e);
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Starts an activity in the launcher's own task (a guide, a store search, ...); HOME pressed
     * while it is on top brings the launcher back as the user left it.
     */
    public void startInternalTaskActivity(Intent intent) {
        try {
            startActivity(intent);
            setWaitingForInternalTaskToComplete(true);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Unable to launch " + intent, e);
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void setWaitingForInternalTaskToComplete(boolean waiting) {
        mWaitingForInternalTaskToComplete = waiting;
    }

    public void startWallpaperChooser() {
        WallpaperInfo live = WallpaperManager.getInstance(this).getWallpaperInfo();
        mWallpaperBeforeChooser = live != null ? live.getComponent() : null;
        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                getString(R.string.chooser_wallpaper)), REQUEST_PICK_WALLPAPER);
    }

    // ====== all apps and the wall ======

    public boolean isAllAppsVisible() {
        return mState == State.APPS;
    }

    private void showAllApps(boolean animated) {
        if (mState != State.APPS) {
            mState = State.APPS;
            mSearchContainer.hideSearchBar();
            mMultiSelectManager.finishMultiSelect();
            runWallTransition(false, animated);
        }
    }

    /**
     * Hides the all-apps pane. A drag that began there keeps the launcher spring loaded until it
     * ends: a drop on the wall calls this again and stays, any other end goes back to the pane.
     */
    public void showWall(boolean animated) {
        if (mState == State.APPS) {
            mState = mDragController.isDragging() ? State.APPS_SPRING_LOADED : State.WALL;
            runWallTransition(true, animated);
        } else {
            mState = State.WALL;
        }
    }

    public void exitSpringLoadedDragMode() {
        if (mState == State.APPS_SPRING_LOADED) {
            showAllApps(true);
        }
    }

    /** Fades the all-apps pane in or out, telling the wall how the transition goes. */
    private void runWallTransition(final boolean toWall, final boolean animated) {
        final View pane = mAppsCustomizeTabHost;
        mWall.onLauncherTransitionPrepare(this, animated, toWall);
        mWall.onLauncherTransitionStart(this, animated, toWall);
        pane.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animated ? ALL_APPS_TRANSITION_DURATION : 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                pane.setAlpha(toWall ? 1f - t : t);
                mWall.onLauncherTransitionStep(Launcher.this, t);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pane.setVisibility(toWall ? View.GONE : View.VISIBLE);
                mWall.onLauncherTransitionEnd(Launcher.this, animated, toWall);
            }
        });
        animator.start();
    }

    // ====== what the parts ask for ======

    public LauncherModel getModel() {
        return mModel;
    }

    public ModelBinder getModelBinder() {
        return mModelBinder;
    }

    public Wall getWall() {
        return mWall;
    }

    public DragController getDragController() {
        return mDragController;
    }

    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    public DropTargetBar getDropTargetBar() {
        return mDropTargetBar;
    }

    public TapestryTransitionController getTapestryTransitionController() {
        return mTapestryTransitionController;
    }

    public MultiSelectManager getMultiSelectManager() {
        return mMultiSelectManager;
    }

    public SearchContainer getSearchContainer() {
        return mSearchContainer;
    }

    public WidgetController getWidgetController() {
        return mWidgetController;
    }

    public LauncherAppWidgetHost getAppWidgetHost() {
        return mAppWidgetHost;
    }

    public AppWidgetManager getAppWidgetManager() {
        return mAppWidgetManager;
    }

    /** Widgets of updated packages may have new providers: the host listens afresh. */
    public void restartAppWidgetHost() {
        mAppWidgetHost.stopListening();
        mAppWidgetHost.startListening();
    }

    public AppsCustomizeTabHost getAppsCustomizeTabHost() {
        return mAppsCustomizeTabHost;
    }

    public AppsCustomizePagedView getAppsCustomizePagedView() {
        return mAppsCustomizeContent;
    }

    public LauncherFlowAdapter getFlowAdapter() {
        return mFlowAdapter;
    }

    public void setFlowAdapter(LauncherFlowAdapter adapter) {
        mFlowAdapter = adapter;
    }

    public WallpaperVisibilityManager getWallpaperVisibilityManager() {
        return mWallpaperVisibilityManager;
    }

    public String getCurrentTapestryGuid() {
        return mWall.getCurrentTapestryGuid();
    }

    public void setCurrentTapestryGuid(String guid) {
        mWall.setCurrentTapestryGuid(guid);
    }

    public boolean onRootTapestry() {
        return mWall.onRootTapestry();
    }

    /**
     * Called when the model has bound something while the launcher is paused: true means the
     * launcher loads again when it resumes.
     */
    public boolean setLoadOnResume() {
        if (mPaused) {
            mOnResumeNeedsLoad = true;
            return true;
        }
        return false;
    }

    public void setWallLoading(boolean loading) {
        mWallLoading = loading;
    }

    /** Items can be dragged once the wall has been bound. */
    public boolean isDraggingEnabled() {
        return !mWallLoading;
    }

    public void lockScreenOrientation() {
        mHandler.removeCallbacks(mUnlockScreenOrientation);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void unlockScreenOrientation(boolean immediate) {
        mHandler.removeCallbacks(mUnlockScreenOrientation);
        if (immediate) {
            mUnlockScreenOrientation.run();
        } else {
            mHandler.postDelayed(mUnlockScreenOrientation, RESTORE_SCREEN_ORIENTATION_DELAY);
        }
    }

    public View createShortcut(ShortcutInfo info) {
        return createShortcut(mWall.getStandroidView().getCellLayout(), info, true);
    }

    /**
     * The view of an app shortcut for a cell of parent (it gets parent's layout params), with or
     * without its label; a tap launches the app.
     */
    public View createShortcut(CellLayout parent, ShortcutInfo info, boolean showLabel) {
        BubbleTextView view = (BubbleTextView) getLayoutInflater().inflate(R.layout.application, parent, false);
        view.applyFromShortcutInfo(info);
        view.setTextVisible(showLabel);
        view.setOnClickListener(this);
        return view;
    }

    /** Shows the installed app store on the market button, or hides the button without one. */
    public void updateAppMarketIcon() {
        TextView button = (TextView) findViewById(R.id.market_button);
        ComponentName market = marketIntent().resolveActivity(getPackageManager());
        if (market == null) {
            button.setVisibility(View.GONE);
            return;
        }
        try {
            button.setCompoundDrawablesWithIntrinsicBounds(null,
                    getPackageManager().getActivityIcon(market), null, null);
            button.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            button.setVisibility(View.GONE);
        }
    }

    private static Intent marketIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MARKET);
    }

    /**
     * Lets the wallpaper be drawn only while the wall can show it: on the root, before the wall's
     * own background covers it.
     */
    public class WallpaperVisibilityManager {
        private boolean mVisible = true;

        public void setOnRootTapestry(boolean onRoot) {
            if (onRoot != mVisible) {
                mVisible = onRoot;
                Window window = getWindow();
                if (onRoot) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
                }
            }
        }
    }

    /**
     * The bar at the top that tells how to drop during a drag. It shows while a drag runs, unless
     * a target over which nothing can be dropped forces it hidden.
     */
    public static class DropTargetBar extends FrameLayout implements DragController.DragListener {
        private boolean mDragging;
        private boolean mForceHidden;

        public DropTargetBar(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setForceHidden(boolean forceHidden) {
            mForceHidden = forceHidden;
            updateVisibility();
        }

        @Override
        public void onDragStart(DragSource source, ItemInfo info, int dragAction) {
            mDragging = true;
            updateVisibility();
        }

        @Override
        public void onDragEnd() {
            mDragging = false;
            mForceHidden = false;
            updateVisibility();
        }

        private void updateVisibility() {
            setVisibility(mDragging && !mForceHidden ? VISIBLE : GONE);
        }
    }
}
