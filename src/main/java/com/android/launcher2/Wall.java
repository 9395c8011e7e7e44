/*
 * Hosts the launcher's horizontally scrolling wall, which is either the root home screen
 * (STANDROID, DASHBOARD and TAPESTRIES pages split by scroll partitions) or the inside of one
 * tapestry, with its title, close button and cluster of items. Measuring decides the page widths
 * and partition points, and scroll callbacks then drive the wallpaper offset, the drag-layer
 * background level and the registered scroll listeners. The class also acts as a drop target and
 * drag listener, so drags near the edges flip pages or scroll, and a drag start arms a timer that
 * enters multi-select. Saved state records the page, orientation and relative scroll so a restart
 * can restore the position proportionally.
 */
package com.android.launcher2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garridex.launcher.DialogManager;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.LauncherTransitionable;
import com.garridex.launcher.R;
import com.garridex.launcher.animation.AnimationUtils;
import com.garridex.launcher.drag.DropIndicatorHandler;
import com.garridex.launcher.drag.StandroidDragHandler;
import com.garridex.launcher.drag.VoidDropTarget;
import com.garridex.launcher.fte.InteractiveJITHelper;
import com.garridex.launcher.helpers.RenameTapestryHelper;
import com.garridex.launcher.helpers.RenameTapestryHelper.RenameTapestryCallback;
import com.garridex.launcher.helpers.TapestryCreateFinishRunnable;
import com.garridex.launcher.helpers.TextBodyDialogHelper;
import com.garridex.launcher.item.AppBarInfo;
import com.garridex.launcher.item.AppProvidedItem;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.item.TapestryInfo.TapestryChangeListener;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.multiselect.actions.ActionResize.ResizeScrollEndListener;
import com.garridex.launcher.resize.ClusterResizeFrameHandler;
import com.garridex.launcher.resize.StandroidResizeFrameHandler;
import com.garridex.launcher.tapestry.ClusterAdapter;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.analytics.HomeDashAnalyticsHelper;
import com.garridex.launcher.tapestry.controller.ThemeController;
import com.garridex.launcher.tapestry.view.AppBarView;
import com.garridex.launcher.tapestry.view.BreadcrumbLayout;
import com.garridex.launcher.tapestry.view.ClusterLayout;
import com.garridex.launcher.tapestry.view.CreateTapestryView;
import com.garridex.launcher.tapestry.view.DynamicScrollView.PageChangedListener;
import com.garridex.launcher.tapestry.view.DynamicScrollView.ScrollChangeListener;
import com.garridex.launcher.tapestry.view.DynamicScrollView.ScrollEndListener;
import com.garridex.launcher.tapestry.view.InterceptingScrollView;
import com.garridex.launcher.tapestry.view.StandroidView;
import com.garridex.launcher.tapestry.view.SubTapestryContainerView;
import com.garridex.launcher.tapestry.view.TapestryMainTitleView;
import com.garridex.launcher.tapestry.view.TapestrySpineView;
import com.garridex.launcher.view.ContextMenuLayout;
import com.garridex.launcher.view.ContextMenuLayout.Option;
import com.garridex.launcher.view.TapestryActionBar;
import com.garridex.launcher.view.UserPhotoView;
import com.garridex.readerlibrary.dialog.DialogHelper;
import com.garridex.readerlibrary.external.BookDataContentResolver;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.external.IntentContract.HomePage;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Wall extends FrameLayout implements DragContinualScroller, LauncherTransitionable,
    DragController.DragListener, ScrollChangeListener, DropTarget,
    View.OnClickListener, View.OnLongClickListener,
    MultiSelectManager.OnMultiSelectListener {
    private static final String TAG = "Wall";

    /**
     * Keys for the Bundle built in onSaveInstanceState; the saved time lets a restore tell whether
     * it came quickly after the save.
     */
    private static final String STATE_SAVED_TIME = "Wall.state_saved_time";
    private static final String STATE_PARENT_STATE = "Wall.parent_state";
    private static final String STATE_CURRENT_HOME_SCREEN_PAGE = "Wall.current_home_screen_page";
    private static final String STATE_CURRENT_ORIENTATION = "Wall.current_orientation";
    private static final String STATE_SCROLL_RELATED_INFO = "Wall.scroll_related_info";
    /**
     * Window in milliseconds: a restore counts as an orientation restart only if it follows the
     * save by less than this much time.
     */
    private static final long STATE_RESTART_WINDOW = 1001;

    /**
     * Matches the top of the Drawable level range (0 to 10000), so level 10000 shows the whole
     * drag-layer background.
     */
    public static final int FULL_BACKGROUND_LEVEL = 10000;
    private static final int PAGE_FLIP_DURATION = 750;

    /**
     * Delay in milliseconds between a drag start on a selectable item and the alarm that begins
     * multi-select.
     */
    private static final int MULTISELECT_ACTIVATION_DELAY = 500;
    private TapestryMainTitleView mTapestryTitle; // current tapestry title
    private View mRightAnchorView;
    private BreadcrumbLayout mBreadcrumbLayout;
    private TapestryActionBar mTapestryActionBar;
    private View mCloseButtonContainer;
    private ClusterLayout mClusterLayout;
    private InterceptingScrollView mScroller;
    /**
     * X of the cluster layout in the drag layer when attached; scrollToResizeItem adds it to a
     * cluster left edge to get a scroller position.
     */
    private int mClusterLayoutInitialOffset;
    private CreateTapestryView mCreateTapestry;
    private SubTapestryContainerView mSubtapestryContainer;
    private StandroidView mStandroidView;
    private VoidDropTarget mTapestryContentDropTarget;
    private View mTapestryContentOverlay; // virtual cover to allow tapestry as drop targets

    private Drawable mBackground;

    private LinearLayout mScrollContentContainer;
    private ProgressBar mMainActivityIndicator;

    /**
     * Fan-out targets for onScrollChange; they are called from the last one added back to the
     * first.
     */
    private ArrayList<ScrollChangeListener> mScrollChangeListeners;

    private Launcher mLauncher;
    private int mCurrentOrientation;

    private HomePage mCurrentHomeScreenPage = HomePage.DASHBOARD;
    private String mCurrentTapestryGuid = LauncherSettings.Favorites.ROOT_TAPESTRY_GUID;
    private int mTapestriesPeekAmount;
    private int mStandroidPeekAmount;
    private ViewGroup mHomeScreensContainer;
    private View mDashboardView;
    private View mHomeDock;
    private FrameLayout mDashboardAppBarLayout;
    private AppBarView mDashboardAppBarView;
    private UserPhotoView mUserPhoto;

    private ClusterResizeFrameHandler mResizeFrameHandler;
    private StandroidResizeFrameHandler mStandroidResizeFrameHandler;
    /**
     * Triple saved by onSaveInstanceState and read back on restore: current scroll, max scroll,
     * and the TAPESTRIES partition start (0 unless that page was showing). Cleared once
     * setScrollPositionRestored has used it.
     */
    private int[] mLastOrientationScrollInfo;
    private WallpaperManager mWallpaperManager;

    /**
     * Last value from onLauncherTransitionStep; isFinishedSwitchingState treats anything above 0.5
     * as past the midpoint.
     */
    private float mTransitionProgress;
    /**
     * Set when a drag-driven scroll has been started, so onExitScrollArea knows to stop it when
     * the drag leaves the edge area.
     */
    private boolean mStopScrollOnDragExit;
    private boolean mIsSwitchingState = false;
    /**
     * Width of the first two home pages together (the second partition); scrolls below it still
     * move the wallpaper, and setScrollPositionToView on root never lands left of it.
     */
    private int mHomescreensWidth;
    /**
     * Scroll positions where the DASHBOARD and TAPESTRIES partitions begin, recomputed on each
     * root measure pass and used for the background fade and scroll restore.
     */
    private int mSecondPartitionAmount;
    private int mFirstPartitionAmount;

    /**
     * One-shot timer armed in onDragStart; its listener begins multi-select unless
     * disableMultiSelectActivation cancels it first.
     */
    private Alarm mMultiSelectAlarm = new Alarm();
    private MultiSelectAlarmListener mMultiSelectAlarmListener = new MultiSelectAlarmListener();

    public Wall(Context context) {
        super(context);
        initWall();
    }

    public Wall(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWall();
    }

    public Wall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWall();
    }

    /**
     * Shared by all constructors. The context is cast to Launcher, so the view can only be
     * inflated inside that activity; the wall also registers for multi-select callbacks for its
     * whole life.
     */
    private void initWall() {
        mLauncher = (Launcher) getContext();
        mWallpaperManager = WallpaperManager.getInstance(getContext());
        mCurrentOrientation = getResources().getConfiguration().orientation;
        mScrollChangeListeners = new ArrayList<ScrollChangeListener>();

        mMultiSelectAlarm.setOnAlarmListener(mMultiSelectAlarmListener);
        mLauncher.getMultiSelectManager().addListener(this);
    }

    /**
     * Registers the wall as a drop target while attached and records the cluster's starting x in
     * the drag layer, which is only correct if the scroller is at its initial position at this
     * moment.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLauncher.getDragController().addDropTarget(this);

        int temp[] = new int[2];
        mLauncher.getDragLayer().getLocationInDragLayer(mClusterLayout, temp);
        mClusterLayoutInitialOffset = temp[0];
    }

    /**
     * Undoes the drop-target registration from onAttachedToWindow so a detached wall gets no drag
     * callbacks.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLauncher.getDragController().removeDropTarget(this);
    }

    /**
     * Looks up the child views, wires listeners and hands the scroller its cluster and standroid
     * views. Everything else in the class assumes these fields are set, so no other method may run
     * before inflation finishes.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mScroller = (InterceptingScrollView) findViewById(R.id.scroller);
        mClusterLayout = (ClusterLayout) mScroller.findViewById(R.id.cluster);
        mTapestryActionBar = (TapestryActionBar) findViewById(R.id.tapestryActionBar);
        mScrollContentContainer = (LinearLayout) mScroller.findViewById(R.id.scrollContentContainer);
        mScrollContentContainer.setOnLongClickListener(this);

        mTapestryContentOverlay = findViewById(R.id.tapestry_content_overlay);

        mScroller.setOnScrollChangeListener(this);
        mScroller.setPageChangedListener(new PageChangedListener() {
            public void onPageChanged(int oldPage, int newPage) {
                // Page changes are reported only on the root tapestry, where the scroller's page
                // index equals the HomePage ordinal. The page being left gets a track call and the
                // new page an enter call, which keeps the JIT controller's events paired per page.
                if (onRootTapestry()) {
                    // track the page being left
                    HomePage oldPageType = mCurrentHomeScreenPage;
                    // The scroller's page index is used directly as a HomePage ordinal, so the
                    // scroller must never report more pages than the enum has.
                    mCurrentHomeScreenPage = HomePage.values()[newPage];
                    if (oldPageType.equals(HomePage.STANDROID)) {
                        LauncherApplication.getJITController().track("STANDROID_EVENT");
                    } else if (oldPageType.equals(HomePage.DASHBOARD)) {
                        LauncherApplication.getJITController().track("HOMEDASH_EVENT");
                    } else if (oldPageType.equals(HomePage.TAPESTRIES) && oldPage != 0) {
                        LauncherApplication.getJITController().track("TAPESTRY_EVENT");
                    }

                    // enter the new page
                    if (mCurrentHomeScreenPage.equals(HomePage.STANDROID)) {
                        LauncherApplication.getJITController().enter("STANDROID_EVENT", mLauncher);
                    } else if (mCurrentHomeScreenPage.equals(HomePage.DASHBOARD)) {
                        LauncherApplication.getJITController().enter("HOMEDASH_EVENT", mLauncher);
                    } else {
                        LauncherApplication.getJITController().enter("TAPESTRY_EVENT", mLauncher);
                    }
                }
            }
        });

        // Touch down or move while single select is enabled cancels a pending multi-select alarm,
        // and touch up logs the current JIT event. Returning false leaves the event to the
        // scroller, so scrolling still works.
        mScroller.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (mLauncher.getMultiSelectManager().isSingleSelectEnabled()) {
                            disableMultiSelectActivation();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        checkAndTrackJITEvent();
                        break;
                }
                return false;
            }
        });

        mBreadcrumbLayout = (BreadcrumbLayout) mScroller.findViewById(R.id.breadcrumb);
        mTapestryTitle = (TapestryMainTitleView) findViewById(R.id.tapestryTitle);

        mRightAnchorView = findViewById(R.id.rightAnchor);
        mCloseButtonContainer = findViewById(R.id.closeButtonContainer);
        mCloseButtonContainer.setOnClickListener(this);

        mSubtapestryContainer = (SubTapestryContainerView) mScroller.findViewById(R.id.subtapestryContainer);
        mCreateTapestry = (CreateTapestryView) mScroller.findViewById(R.id.createTapestry);

        mResizeFrameHandler = new ClusterResizeFrameHandler(mLauncher, mClusterLayout);
        mStandroidResizeFrameHandler = new StandroidResizeFrameHandler(mLauncher);

        mHomeScreensContainer = (ViewGroup) mScroller.findViewById(R.id.homeScreensContainer);
        mStandroidView = (StandroidView) mHomeScreensContainer.findViewById(R.id.standroidView);
        mHomeDock = mHomeScreensContainer.findViewById(R.id.homeDock);
        mDashboardView = mHomeScreensContainer.findViewById(R.id.dashboardView);
        mMainActivityIndicator = (ProgressBar) findViewById(R.id.main_progress_indicator);
        mDashboardAppBarView = (AppBarView) mHomeScreensContainer.findViewById(R.id.appBar);
        mDashboardAppBarLayout = (FrameLayout) mHomeScreensContainer.findViewById(R.id.appBarLayout);

        mUserPhoto = (UserPhotoView) mHomeScreensContainer.findViewById(R.id.userPhoto);
        mUserPhoto.setLauncher(mLauncher);

        mStandroidPeekAmount = getResources().getDimensionPixelSize(R.dimen.standroid_peek_amount);
        mTapestriesPeekAmount = getResources().getDimensionPixelSize(R.dimen.tapestries_peek_amount);

        // Gives the scroller this wall plus the cluster and standroid views it needs for scrolling
        // and paging.
        mScroller.init(this, mClusterLayout, mStandroidView);

        mCreateTapestry.setOnClickListener(this);
        mCreateTapestry.setOnLongClickListener(this);
        mCreateTapestry.showLayout();

        // The cluster is added first, so onScrollChange, which walks the list from the end, calls
        // it after any listener added later.
        addScrollChangeListener(mClusterLayout);
        addScrollChangeListener(DropIndicatorHandler.sScrollListener);

        // Sub module for apps drag to tapestry action, set drop hover mode
        mTapestryContentDropTarget = new VoidDropTarget(mLauncher);
        mTapestryContentDropTarget.setHoverView(mTapestryContentOverlay);
        mTapestryContentDropTarget.getIndicatorHandler().setUseFullScreenWidth(true);
    }

    /**
     * Clicks are ignored while multi-select is active. The close button logs analytics and a JIT
     * event, then animates back to the parent tapestry the model reports; the create view starts
     * the name dialog.
     */
    @Override
    public void onClick(View v) {
        if (!mLauncher.getMultiSelectManager().isActive()) {
            if (v.equals(mCloseButtonContainer)) {
                AnalyticsHelper.onTapestryCloseEnd(getContext());
                checkAndTrackJITEvent();
                mLauncher.getTapestryTransitionController().animateClosingToParentTapestry(
                    mLauncher.getModel().getParentTapestry());
            }
            else if (v.equals(mCreateTapestry)) {
                checkAndTrackJITEvent();
                createNewTapestry(false);
            }
        }
    }

    /**
     * Returns whether the long press was consumed. While multi-select is active ret stays true, so
     * the press is swallowed with no action. On the scroll content, a running resize or drag
     * returns false so the gesture is left to that operation.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean ret = true;
        if (!(mLauncher.getMultiSelectManager().isActive())) {
            if (v.equals(mCreateTapestry)) {
                checkAndTrackJITEvent();
                createNewTapestry(false);
            } else if (v.equals(mScrollContentContainer)) {
                if (isResizeInProgress() || mLauncher.getDragController().isDragging()) {
                    ret = false;
                } else {
                    ret = showContextMenu(v);
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Saves parent state, page ordinal, orientation and the time, plus the scroll triple that
     * setScrollPositionRestored later scales to the new layout.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable(STATE_PARENT_STATE, super.onSaveInstanceState());
        b.putInt(STATE_CURRENT_HOME_SCREEN_PAGE, mCurrentHomeScreenPage.ordinal());
        b.putInt(STATE_CURRENT_ORIENTATION, mCurrentOrientation);
        b.putLong(STATE_SAVED_TIME, System.currentTimeMillis());
        // Capture scroll related info:
        // [Current scroll pos, max scroll pos, std/tapestries boundary]
        // the boundary is only needed if TAPESTRIES is visible
        int stdTapBoundary = 0;
        // Example: on TAPESTRIES with scroll 2500, max scroll 3000 and second partition 2000, the
        // saved array is {2500, 3000, 2000}; on other pages the third entry stays 0.
        if (mCurrentHomeScreenPage == HomePage.TAPESTRIES) {
            stdTapBoundary = mSecondPartitionAmount;
        }
        int[] scrollInfo = new int[] { getScrollPosition(), mScroller.getMaxScroll(), stdTapBoundary };
        b.putIntArray(STATE_SCROLL_RELATED_INFO, scrollInfo);
        return b;
    }

    /**
     * Restores the page first, then passes the nested parent state on to the superclass. A
     * Parcelable that is not a Bundle goes straight to the superclass and leaves the wall's fields
     * alone.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            // A missing key falls back to DASHBOARD, and an ordinal past the end of the enum also
            // resets to DASHBOARD.
            int ordinal = b.getInt(STATE_CURRENT_HOME_SCREEN_PAGE, HomePage.DASHBOARD.ordinal());
            if (ordinal < HomePage.values().length) {
                mCurrentHomeScreenPage = HomePage.values()[ordinal];
                // if orientation has changed, possibly track the event
                trackOrientationChange(b, mCurrentHomeScreenPage);
            } else {
                mCurrentHomeScreenPage = HomePage.DASHBOARD;
            }
            // Kept for setScrollPositionRestored, which runs later once partitions and max scroll
            // are known in the new orientation.
            mLastOrientationScrollInfo = b.getIntArray(STATE_SCROLL_RELATED_INFO);
            super.onRestoreInstanceState(b.getParcelable(STATE_PARENT_STATE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Reports an orientation change to analytics only when the saved orientation differs from the
     * current one and the restore came within STATE_RESTART_WINDOW of the save. Only DASHBOARD and
     * STANDROID have analytics calls; other pages are not reported.
     */
    private void trackOrientationChange(Bundle b, HomePage currentPage) {
        int oldOrientation = b.getInt(STATE_CURRENT_ORIENTATION, -1);
        if (oldOrientation != -1) {
            int newOrientation = getResources().getConfiguration().orientation;
            long savedStateTime = b.getLong(STATE_SAVED_TIME, -1);
            // Example: saved at time 1000 in portrait and restored at 1500 in landscape gives 500
            // ms, under the 1001 ms window, so it is reported; a restore at 3000 is not.
            if (newOrientation != oldOrientation && savedStateTime != -1
                && (System.currentTimeMillis() - savedStateTime) < STATE_RESTART_WINDOW) {
                switch (currentPage) {
                    case DASHBOARD:
                        HomeDashAnalyticsHelper.onHomeDashOrientationChanged(getContext(), newOrientation);
                        break;
                    case STANDROID:
                        AnalyticsHelper.onStandroidOrientationChanged(getContext(), newOrientation);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * On root STANDROID a long press opens the wallpaper chooser and on root DASHBOARD it does
     * nothing. Inside a tapestry or on root TAPESTRIES, the tapestry menu is shown unless the guid
     * is a stacks tapestry. It always returns true and logs the JIT event for the current page.
     */
    public boolean showContextMenu(View v) {
        if (onRootTapestry() && mCurrentHomeScreenPage != HomePage.TAPESTRIES) {
            if (mCurrentHomeScreenPage == HomePage.STANDROID) {
                mLauncher.startWallpaperChooser();
            }
        } else if (!LauncherSettings.Favorites.isKoboStacksTapestry(mCurrentTapestryGuid)) {
            mLauncher.showDialog(Launcher.DIALOG_TAPESTRY_MENU);
        }
        // JIT: handle touch event in homedash or tapestry
        checkAndTrackJITEvent();
        return true;
    }

    /**
     * Builds the options for the tapestry menu from the current tapestry. Every option removes
     * the menu when run, so the next showDialog builds a fresh menu reflecting the current state.
     * It returns null when no option applies.
     */
    public Dialog createTapestryContextMenuOnLongPress() {
        List<Option> options = new ArrayList<Option>();
        if (LauncherModel.getCurrentTapestry().isNewTapestryCreatable()) {
            options.add(new Option(R.string.create_tapestry, new Runnable() {
                public void run() {
                    createNewTapestry(true);
                    mLauncher.removeDialog(Launcher.DIALOG_TAPESTRY_MENU);
                }
            }));
        }

        // Book-list tapestries get import, conditional pause-all and download-all entries, and a
        // settings entry. Import swaps the tapestry menu for the import content dialog, which
        // createImportContentDialog builds.
        if (LauncherSettings.Favorites.isBookListTapestry(mCurrentTapestryGuid)) {
            options.add(new Option(R.string.import_content, new Runnable() {
                public void run() {
                    mLauncher.removeDialog(Launcher.DIALOG_TAPESTRY_MENU);
                    mLauncher.showDialog(Launcher.DIALOG_IMPORT_CONTENT);
                }
            }));

            // The pause-all option appears only when index 0 of getDownloadCounts is positive, and
            // download-all only when index 1 is; both counts are read once, when the menu is
            // built.
            BookDataContentResolver bookResolver = new BookDataContentResolver(getContext());
            int[] numDownloaded = bookResolver.getDownloadCounts();
            if (numDownloaded[0] > 0) {
                options.add(new Option(R.string.smart_collection_pause_all, new Runnable() {
                    public void run() {
                        mLauncher.startActivity(IntentContract.createPauseAllIntent());
                        mLauncher.removeDialog(Launcher.DIALOG_TAPESTRY_MENU);
                    }
                }));
            }
            if (numDownloaded[1] > 0) {
                options.add(new Option(R.string.smart_collection_download_all, new Runnable() {
                    public void run() {
                        mLauncher.startActivity(IntentContract.createDownloadAllIntent());
                        mLauncher.removeDialog(Launcher.DIALOG_TAPESTRY_MENU);
                    }
                }));
            }
            options.add(new Option(R.string.edit_kobo_settings_text, new Runnable() {
                public void run() {
                    try {
                        mLauncher.removeDialog(Launcher.DIALOG_TAPESTRY_MENU);
                        // The settings activity is started inside try so a failing launch is only
                        // logged; the tapestry menu is removed before the launch attempt.
                        mLauncher.startActivity(IntentContract.createKoboSettingsIntent());
                    } catch (Exception e) {
                        Log.w(TAG, "Can't launch activity for kobo settings: " + e.getMessage());
                    }
                }
            }));
        }

        if (!onRootTapestry()) {
            final TapestryInfo model = LauncherModel.getCurrentTapestry();
            // Rename is offered only inside a non-root tapestry that exists and has status bit
            // 0x20 clear; model is captured as final so the Runnable renames the tapestry current
            // when the menu was built.
            if (model != null && ((model.status & 0x20) == 0)) {
                options.add(new Option(R.string.rename_tapestry, new Runnable() {
                    public void run() {
                        RenameTapestryHelper.createDialogRenameTapestry(getContext(), model).show();
                        mLauncher.removeDialog(Launcher.DIALOG_TAPESTRY_MENU);
                    }
                }));
            }

            options.add(new Option(R.string.learn_to_add_to_collection_menu_item, new Runnable() {
                public void run() {
                    InteractiveJITHelper.showJITActivity(mLauncher, mCurrentTapestryGuid);
                    mLauncher.removeDialog(Launcher.DIALOG_TAPESTRY_MENU);
                }
            }));
        }

        // Cancelling the dialog also removes it, for the same rebuild reason as the options.
        Dialog dialog = null;
        if (options.size() > 0) {
            dialog = ContextMenuLayout.createContextMenu(mLauncher, options.toArray(new Option[options.size()]));
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLauncher.removeDialog(Launcher.DIALOG_TAPESTRY_MENU);
                }
            });
        }
        return dialog;
    }

    /**
     * Name dialog, then model insert, then UI: once LauncherModel reports the new TapestryInfo, a
     * spine view is added, analytics records whether it came from the menu or the tap
     * call-to-action, and the spine grows from 0 to its themed width. When the growth ends it
     * animates in place or scrolls to the spine first.
     */
    private void createNewTapestry(final boolean fromMenu) {
        Dialog dialog = RenameTapestryHelper.createDialogNewTapestryName(mLauncher,
            new RenameTapestryCallback() {
                @Override
                public void execute(final String title) {
                    LauncherModel.addNewTapestryInfo(mLauncher, new TapestryCreateFinishRunnable() {
                        @Override
                        public void run() {
                            final TapestryInfo tapestry = getTapestry();
                            // The second argument passes true to addTapestrySpineView; the
                            // returned view is the target for the width animation and the later
                            // scroll.
                            final TapestrySpineView spineView = mSubtapestryContainer.addTapestrySpineView(tapestry, true);

                            final String entryPoint = fromMenu ? "Menu" : "TapCallToAction";
                            AnalyticsHelper.onTapestryCreate(mLauncher, tapestry.guid, -1, -1, entryPoint, title);

                            // Posting defers the width animation until the new spine view has been
                            // attached and laid out.
                            spineView.post(new Runnable() {
                                public void run() {
                                    // The end width comes from the theme for the tapestry's child
                                    // count; the animation runs for 200 ms, and the update
                                    // listener applies each value to the spine's width.
                                    final ValueAnimator widthAnimator = ValueAnimator.ofInt(0,
                                        ThemeController.getTapestrySpineWidth(getResources(), tapestry.childItemCount));
                                    widthAnimator.setDuration(200);
                                    widthAnimator
                                        .addUpdateListener(AnimationUtils.createWidthAnimationUpdateListener(spineView));
                                    widthAnimator.addListener(new AnimatorListenerAdapter() {
                                        public void onAnimationEnd(Animator animation) {
                                            // When the container adds new spines at the start and
                                            // the request did not come from the menu, the spine is
                                            // animated where it is. Otherwise the wall scrolls at
                                            // speed 2 and animates it when the scroll ends.
                                            if (mSubtapestryContainer.isAddToStart() && !fromMenu) {
                                                mSubtapestryContainer.animateCreateTapestry(spineView, true);
                                            } else {
                                                scrollToCreateTapestry(fromMenu, spineView, true, null, 2);
                                            }
                                        }
                                    });
                                    widthAnimator.start();
                                }
                            });
                            // Runs right after the animation is posted, without waiting for it to
                            // finish.
                            LauncherModel.updateTapestryChildCount(tapestry, false);
                        }
                    }, getCurrentTapestryGuid(), title, false);
                }
            }, null);
        dialog.show();
    }

    /**
     * The import content dialog, reached from the import option in the tapestry menu. Confirm
     * tries to start the import activity and, success or not, dismisses through the DialogManager
     * in finally; the other button only dismisses. The dialog is registered with DialogManager so
     * the removeDialogAndDismiss calls can find it.
     */
    public Dialog createImportContentDialog() {
        Dialog dialog = TextBodyDialogHelper.createSideloadBooksDialog(mLauncher,
            new DialogHelper.PostDialogRunner() {
                @Override
                public void run() {
                    try {
                        mLauncher.startActivity(IntentContract.createLaunchImportContentIntent());
                        mLauncher.removeDialog(Launcher.DIALOG_IMPORT_CONTENT);
                    } catch (Exception e) {
                        Log.w(TAG, "Can't launch activity for importing content: " + e.getMessage());
                    } finally {
                        DialogManager.removeDialogAndDismiss(getDialog());
                    }
                }
            }, new DialogHelper.PostDialogRunner() {
                @Override
                public void run() {
                    DialogManager.removeDialogAndDismiss(getDialog());
                }
            });
        DialogManager.addDialog(dialog);
        return dialog;
    }

    public void scrollIntoTapestryIfVisible(String guid) {
        scrollIntoTapestryIfVisible(guid, true);
    }

    /**
     * Searches the spines for the guid stored in each spine's TapestryInfo tag. On the root
     * tapestry it first jumps to the TAPESTRIES page, then either scrolls to the spine and opens
     * it when the scroll ends, or opens it at once when doScroll is false. An unknown guid does
     * nothing.
     */
    public void scrollIntoTapestryIfVisible(String guid, boolean doScroll) {
        for (int i = 0; i < mSubtapestryContainer.getChildCount(); i++) {
            View view = mSubtapestryContainer.getChildAt(i);
            if (view instanceof TapestrySpineView) {
                TapestrySpineView spine = (TapestrySpineView) view;
                TapestryInfo info = (TapestryInfo) spine.getTag();
                if (info.guid.equals(guid)) {
                    if (mLauncher.onRootTapestry() && !(mCurrentHomeScreenPage.equals(HomePage.TAPESTRIES))) {
                        mScroller.setPage(HomePage.TAPESTRIES.ordinal());
                    }
                    if (doScroll) {
                        scrollIntoTapestry(spine);
                    } else {
                        mLauncher.getTapestryTransitionController().animateOpeningTapestry(spine);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Scrolls at speed 12 with a stop check: the scroll halts once the spine is fully on screen
     * and the scroll is at least the page's minimum scroll, and the spine opens when the scroll
     * ends.
     */
    private void scrollIntoTapestry(final TapestrySpineView spine) {
        ScrollEndListener endListener = new ScrollEndListener() {
            @Override
            public void onScrollEnd() {
                mLauncher.getTapestryTransitionController().animateOpeningTapestry(spine);
            }
        };
        scrollToView(spine, endListener, 12, true, mScroller.getPageMinScroll());
    }

    /**
     * On root the scroller always runs to the far end, where the tapestry list ends. Inside a
     * tapestry scrollToView picks a direction from the spine's position and, when fromMenu is
     * true, stops as soon as the spine is visible. onEnd runs after the create animation has been
     * started.
     */
    public void scrollToCreateTapestry(boolean fromMenu, final TapestrySpineView spineView,
        final boolean spineViewContentVisible, final Runnable onEnd, int animationSpeed) {
        ScrollEndListener endListener = new ScrollEndListener() {
            @Override
            public void onScrollEnd() {
                mSubtapestryContainer.animateCreateTapestry(spineView, spineViewContentVisible);

                if (onEnd != null) {
                    onEnd.run();
                }
            }
        };
        if (onRootTapestry()) {
            mScroller.velocityScrollToEnd(endListener, animationSpeed);
        } else {
            scrollToView(spineView, endListener, animationSpeed, fromMenu, 0);
        }
    }

    /**
     * The direction comes only from the view's x in the drag layer: at or left of 0 it scrolls to
     * the start, otherwise to the end. With stopOnceReached a one-shot WallScrollChangeListener
     * halts the scroll early once the view is fully visible and scroll is at least
     * stopOnceReachedPos.
     */
    private void scrollToView(View view, ScrollEndListener endListener, int animationSpeed,
        boolean stopOnceReached, int stopOnceReachedPos) {
        if (stopOnceReached) {
            addScrollChangeListener(new WallScrollChangeListener(stopOnceReachedPos, view));
        }
        int[] location = new int[2];
        mLauncher.getDragLayer().getLocationInDragLayer(view, location);
        if (location[0] <= 0) {
            mScroller.velocityScrollTo(0, endListener, animationSpeed);
        } else {
            mScroller.velocityScrollToEnd(endListener, animationSpeed);
        }
    }

    /**
     * Brings a resized cluster item into view. If its view exists, lies fully inside the wall and
     * the scroll is already at least stopOnceReachedPos, endListener runs right away with no
     * scroll. Otherwise the target is the cluster's last known left edge for the guid plus the
     * attach-time cluster offset; stopOnceReached itself is not used here.
     */
    public void scrollToResizeItem(ItemInfo item, final ResizeScrollEndListener endListener, int animationSpeed,
        boolean stopOnceReached, int stopOnceReachedPos) {
        ClusterLayout clusterLayout = getClusterLayout();
        View view = clusterLayout.findViewByGuid(item.guid);

        // Scroll to the resized item only if it is out of view
        boolean scrollToTarget = true;
        if (view != null) {
            int[] location = new int[2];
            mLauncher.getDragLayer().getLocationInDragLayer(view, location);
            if (location[0] > 0 && location[0] + view.getWidth() < getWidth() && getScrollPosition() >= stopOnceReachedPos) {
                scrollToTarget = false;
                endListener.onScrollEnd();
            }
        }

        if (scrollToTarget) {
            // Example: a last known left edge of 1800 and an attach-time offset of 120 give a
            // velocity scroll to x 2020.
            int scrollX = mClusterLayout.getLastKnownLeftEdgeForGuid(item.guid);
            scrollX += mClusterLayoutInitialOffset;
            mScroller.velocityScrollTo(scrollX, endListener, animationSpeed);
        }
    }

    /**
     * The first measure gives the wall its width. The root layout or the tapestry cluster is then
     * sized from that width, and a second measure runs only if a child's width or minimum width
     * changed, so a steady layout is measured once.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean changed = false;
        if (!(onRootTapestry())) {
            if (updateClusterMinWidth()) {
                changed = true;
            }
        } else {
            if (setHomescreenSizes()) {
                changed = true;
            }
        }
        if (changed) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Gives the cluster the width left over after the breadcrumb (less its ancestor scroll),
     * sub-tapestry container, visible create button and its margins, cluster left margin, right
     * anchor and container margin, plus the close button's right padding. In landscape the title
     * and its margins are taken off too. The result is never below the cluster_min_width
     * dimension, and it returns true only when the cluster's minimum width changes.
     */
    private boolean updateClusterMinWidth() {
        boolean measureChanged = false;
        int width = getMeasuredWidth();
        width -= mBreadcrumbLayout.getMeasuredWidth();
        width += mBreadcrumbLayout.getClosestAncestorScrollX();
        width -= mSubtapestryContainer.getMeasuredWidth();
        if (mCreateTapestry.isShown()) {
            width -= mCreateTapestry.getMeasuredWidth();
            width -= ((MarginLayoutParams) mCreateTapestry.getLayoutParams()).leftMargin;
            width -= ((MarginLayoutParams) mCreateTapestry.getLayoutParams()).rightMargin;
        }
        width -= ((MarginLayoutParams) mClusterLayout.getLayoutParams()).leftMargin;
        width -= mRightAnchorView.getMeasuredWidth();
        width += mCloseButtonContainer.getPaddingRight();
        width -= ((MarginLayoutParams) mSubtapestryContainer.getLayoutParams()).rightMargin;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width -= mTapestryTitle.getMeasuredWidth();
            width -= ((MarginLayoutParams) mTapestryTitle.getLayoutParams()).leftMargin;
            width -= ((MarginLayoutParams) mTapestryTitle.getLayoutParams()).rightMargin;
        }
        // Example: a computed 150 px with a 400 px dimension minimum is raised to 400.
        width = Math.max(width, getResources().getDimensionPixelSize(R.dimen.cluster_min_width));
        if (mClusterLayout.getMinimumWidth() != width) {
            mClusterLayout.setMinimumWidth(width);
            measureChanged = true;
        }
        return measureChanged;
    }

    /**
     * Splits the root screen into page widths and the two scroll partitions. Portrait uses whole
     * screens: with base width 1000, content is 3000 and the partitions are at 1000 and 2000. It
     * returns true when any child width or the content minimum width changed.
     */
    private boolean setHomescreenSizes() {
        boolean measureChanged = false;
        int baseWidth = getMeasuredWidth();
        // standroid, dock, dashboard
        // attachment panes are drawn as part of respective pages,
        // leading to combined widths:
        // standroid (includes peek area)
        // dock (always fits exactly)
        // dashboard (includes peek area)
        int homeContentsWidth   = 3 * baseWidth;
        int standroidWidth      =     baseWidth;
        int dashboardWidth      =     baseWidth;
        int firstPageWidth      =     baseWidth;
        int secondPageWidth     = 2 * baseWidth;

        // insert peek areas based on orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape example: base 1000, dock 100, standroid peek 40, photo width plus margin
            // 60, tapestries peek 50 give standroid 900, dashboard 850, content
            // 900+100+850+1000=2850, first partition 900, second 1850.
            mTapestryContentOverlay.setMinimumWidth(baseWidth);
            // SMELL: trying to extract on-demand dimensions from views
            // and relative layout
            int dockWidthDp = mHomeDock.getMeasuredWidth();
            int userPhotoWidthDp = ((MarginLayoutParams) mUserPhoto.getLayoutParams()).rightMargin
                + mUserPhoto.getMeasuredWidth();

            // pages have to leave room for dock width:
            standroidWidth  = standroidWidth  - dockWidthDp;
            dashboardWidth  = dashboardWidth  - (mStandroidPeekAmount + userPhotoWidthDp + mTapestriesPeekAmount);
            homeContentsWidth = standroidWidth + dockWidthDp + dashboardWidth + baseWidth;
            firstPageWidth  = baseWidth - (mStandroidPeekAmount + userPhotoWidthDp);
            secondPageWidth = baseWidth + dashboardWidth;
        } else {
            // dock width should always be base width
            if (mHomeDock.getMeasuredWidth() != baseWidth) {
                mHomeDock.getLayoutParams().width = baseWidth;
                measureChanged = true;
            }
        }

        // Updated on every root measure, even when nothing changed, because onScrollChange and
        // setScrollPositionToView read it.
        mHomescreensWidth = secondPageWidth;

        if (mStandroidView.getMeasuredWidth() != standroidWidth) {
            mStandroidView.getLayoutParams().width = standroidWidth;
            measureChanged = true;
        }
        if (mDashboardView.getMeasuredWidth() != dashboardWidth) {
            mDashboardView.getLayoutParams().width = dashboardWidth;
            measureChanged = true;
        }
        if (mScrollContentContainer.getMinimumWidth() != homeContentsWidth) {
            mScrollContentContainer.setMinimumWidth(homeContentsWidth);
            measureChanged = true;
        }
        // Partitions are applied in a posted Runnable, after this layout pass, using copies of the
        // widths from this measure. When no tapestry transition is running, the scroller jumps to
        // the saved page without animation. During a transition the current scroll is stopped,
        // partitions are set with false, and only the page index is set.
        if (measureChanged) {
            // use final variables for post to protect from state change
            final int firstPart = firstPageWidth;
            final int secondPart = secondPageWidth;
            post(new Runnable() {
                public void run() {
                    if (!mLauncher.getTapestryTransitionController().isTapestryTransitionInProcess()) {
                        mScroller.setPartitions(true, firstPart, secondPart);
                        mScroller.goToPage(mCurrentHomeScreenPage.ordinal(), false);
                    } else {
                        mScroller.stopCurrentScroll();
                        mScroller.setPartitions(false, firstPart, secondPart);
                        mScroller.setPage(mCurrentHomeScreenPage.ordinal());
                    }
                }
            });
        }
        // Stored even when unchanged, so onScrollChange's fade thresholds always match the last
        // measure.
        mFirstPartitionAmount = firstPageWidth;
        mSecondPartitionAmount = secondPageWidth;
        return measureChanged;
    }

    public boolean allowLongPress() {
        return mScroller.allowLongPress();
    }

    public SubTapestryContainerView getSubtapestryContainer() {
        return mSubtapestryContainer;
    }

    public ClusterLayout getClusterLayout() {
        return mClusterLayout;
    }

    public String getCurrentTapestryGuid() {
        return mCurrentTapestryGuid;
    }

    /**
     * Sets the guid that onRootTapestry, onLibraryTapestry and the menus read. It does not
     * re-layout anything; setCurrentTapestry does that.
     */
    public void setCurrentTapestryGuid(String guid) {
        mCurrentTapestryGuid = guid;
    }

    // on root tapestry, meaning standroid/homedash/tapestry
    public boolean onRootTapestry() {
        return LauncherSettings.Favorites.isRootTapestry(mCurrentTapestryGuid);
    }

    public boolean onLibraryTapestry() {
        return LauncherSettings.Favorites.isBookListTapestry(mCurrentTapestryGuid);
    }

    public CreateTapestryView getCreateTapestry() {
        return mCreateTapestry;
    }

    public TapestryMainTitleView getTapestryTitleView() {
        return mTapestryTitle;
    }

    public ClusterResizeFrameHandler getResizeFrameHandler() {
        return mResizeFrameHandler;
    }
    
    public StandroidResizeFrameHandler getStandroidResizeFrameHandler() {
        return mStandroidResizeFrameHandler;
    }
       
    public UserPhotoView getUserPhotoView() {
        return mUserPhoto;
    }

    /**
     * Logs the dashboard JIT event only while the root DASHBOARD page is showing.
     */
    public void checkAndTrackHomeDashEvent() {
        if (onRootTapestry() && mCurrentHomeScreenPage.equals(HomePage.DASHBOARD)) {
            LauncherApplication.getJITController().track("HOMEDASH_EVENT");
        }
    }

    /**
     * Picks the JIT event from where the user is: one per root page, one for book-list tapestries,
     * and one for any other tapestry.
     */
    public void checkAndTrackJITEvent() {
        if (onRootTapestry()) {
            if (mCurrentHomeScreenPage.equals(HomePage.DASHBOARD)) {
                LauncherApplication.getJITController().track("HOMEDASH_EVENT");
            } else if (mCurrentHomeScreenPage.equals(HomePage.STANDROID)) {
                LauncherApplication.getJITController().track("STANDROID_EVENT");
            } else if (mCurrentHomeScreenPage.equals(HomePage.TAPESTRIES)) {
                LauncherApplication.getJITController().track("TAPESTRY_EVENT");
            }
        } else if (onLibraryTapestry()) {
            LauncherApplication.getJITController().track("INSIDE_LIBRARY_EVENT");
        } else {
            LauncherApplication.getJITController().track("INSIDE_TAPESTRY_EVENT");
        }
    }

    /**
     * Counterpart to checkAndTrackHomeDashEvent that calls enter for the dashboard, and only on
     * the root DASHBOARD page.
     */
    public void checkAndDisplayHomeDashToast() {
        if (onRootTapestry() && mCurrentHomeScreenPage.equals(HomePage.DASHBOARD)) {
            LauncherApplication.getJITController().enter("HOMEDASH_EVENT", mLauncher);
        }
    }

    /**
     * Switches the chrome between a tapestry and the root. A non-null non-root tapestry gets a
     * title, anchor colour, close button, a single partition and a full background. A null or root
     * tapestry brings back the home screens and the root margins and removes the extract-mode drop
     * target. Both paths end by refreshing the create text, action bar and standroid
     * selectability.
     */
    public void setCurrentTapestry(TapestryInfo tapestry, boolean drawIndicator) {
        MarginLayoutParams createTapestryLP = (MarginLayoutParams) mCreateTapestry.getLayoutParams();
        MarginLayoutParams subtapestryLP = (MarginLayoutParams) mSubtapestryContainer.getLayoutParams();
        Resources res = getResources();
        if (tapestry != null && !tapestry.isRootTapestry()) {
            // reveal title, close, and color anchor with the tapestry colors/title
            mTapestryTitle.setVisibility(VISIBLE);
            mTapestryTitle.setTapestryInfo(tapestry);
            tapestry.setChangeListener(new TapestryCreateLayoutChangeListener());

            mRightAnchorView.setVisibility(VISIBLE);
            mRightAnchorView.setBackgroundColor(ThemeController.getAnchorColor(tapestry.colorIndex));

            mCloseButtonContainer.setVisibility(VISIBLE);

            // drawIndicator only chooses whether the progress indicator shows; without it the
            // cluster is also hidden, and nothing in this branch makes it visible again.
            if (drawIndicator) {
                mMainActivityIndicator.setVisibility(VISIBLE);
            } else {
                mClusterLayout.setVisibility(GONE);
                mMainActivityIndicator.setVisibility(GONE);
            }
            // hide standroid
            mHomeScreensContainer.setVisibility(GONE);
            // treat as if single partition
            mScroller.setPartitions(true);
            // cluster has minimum size of the scrollview - 0, since it auto expands now
            mScrollContentContainer.setMinimumWidth(0);
            // cluster has single margin - subcontainer starts ~ halfway
            subtapestryLP.leftMargin = 0;
            subtapestryLP.topMargin = res.getDimensionPixelSize(R.dimen.subtapestry_top_margin);
            subtapestryLP.rightMargin = res
                .getDimensionPixelSize(R.dimen.tapestry_spine_margin);

            // background is fully shown
            showPercentOfBackground(1.0f);
            // create button has no margin
            if (tapestry.isNewTapestryCreatable()) {
                mCreateTapestry.showLayout();
            } else {
                mCreateTapestry.hideLayout();
            }
            createTapestryLP.rightMargin = 0;
            // Add drop target for extract mode
            if ((tapestry.status & 0x40) != 0) {
                mLauncher.getDragController().addDropTarget(mTapestryContentDropTarget, 50);
            }
        } else {
            // hide everything tapestry related
            mTapestryTitle.setVisibility(GONE);
            mRightAnchorView.setVisibility(GONE);
            mCloseButtonContainer.setVisibility(GONE);
            mClusterLayout.setVisibility(GONE);
            mMainActivityIndicator.setVisibility(GONE);
            // standroid is shown
            mHomeScreensContainer.setVisibility(VISIBLE);
            // standroid overlaps the tapestries a bit
            subtapestryLP.leftMargin = res.getDimensionPixelSize(R.dimen.spine_view_shadow_offset);
            subtapestryLP.topMargin = res.getDimensionPixelSize(R.dimen.root_subtapestry_top_margin);
            subtapestryLP.rightMargin = 0;

            mLauncher.getWallpaperVisibilityManager().setOnRootTapestry(true);
            mCreateTapestry.showLayout();
            createTapestryLP.rightMargin = res.getDimensionPixelSize(R.dimen.tapestry_spine_margin);
            // Remove tapestry drop target for extract mode
            mLauncher.getDragController().removeDropTarget(mTapestryContentDropTarget);
        }
        // The create view's second flag is true only during a drag of an item whose type is not
        // ITEM_TYPE_TAPESTRY; getCurrentDragObject is read only after isDragging returns true.
        mCreateTapestry.setText(onRootTapestry(), mLauncher.getDragController().isDragging()
            && mLauncher.getDragController().getCurrentDragObject().dragInfo.itemType != LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY);
        mTapestryActionBar.setButtonVisibility(tapestry);
        mStandroidView.toggleSelectableState(onRootTapestry());
    }

    public boolean isSwitchingState() {
        return mIsSwitchingState;
    }

    /**
     * True outside a launcher transition, or once onLauncherTransitionStep has passed 0.5.
     */
    public boolean isFinishedSwitchingState() {
        return !mIsSwitchingState || mTransitionProgress > 0.5f;
    }

    /**
     * Removes items of uninstalled packages from three places: cluster items, the dashboard app
     * bar, and standroid views. Everything removed is gathered into one list so cached copies are
     * dropped in a single call at the end.
     */
    public void removeDeletedPackageItems(ArrayList<String> deletedPackages) {
        // SMELL: simplify filtering of removed items in Wall
        ArrayList<ItemInfo> removedItems = new ArrayList<ItemInfo>();
        HashSet<String> packageNameSet = new HashSet<String>(deletedPackages);
        ClusterAdapter adapter = mClusterLayout.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ItemInfo item = adapter.getItem(i);
            if (removeDeletedPackageItemInfoHelper(packageNameSet, item)) {
                removedItems.add(item);
            }
        }
        // Cluster removals are applied after the loop, so the adapter is not changed while it is
        // being indexed.
        adapter.removeItems(removedItems);

        // remove deleted packages from app bar
        ItemInfo appBarInfo = getDashboardAppBarView().getInfo();
        // The app bar itself is never removed here; only its matching shortcuts are dropped, and
        // the boolean result is ignored.
        removeDeletedPackageItemInfoHelper(packageNameSet, appBarInfo);

        // process Standroid view for deleted packages as well
        List<View> views = getStandroidView().getItemViews();
        for (View v : views) {
            Object item = v.getTag();
            ItemInfo itemInfo = (ItemInfo) item;
            if (removeDeletedPackageItemInfoHelper(packageNameSet, itemInfo)) {
                removedItems.add(itemInfo);
                getStandroidView().removeContentView(v);
            }
        }

        LauncherModel.removeCachedItemsAfterPackagesRemoved(removedItems);
    }

    /**
     * Returns true when the whole item should go. An app-provided item goes when its package is in
     * the set. An app bar loses each matching shortcut and goes only if it ends up empty. Child
     * counts are updated for each shortcut removed and for each whole item removed. Other item
     * types always return false.
     */
    private boolean removeDeletedPackageItemInfoHelper(HashSet<String> packageNameSet, ItemInfo itemInfo) {
        if (itemInfo instanceof AppProvidedItem) {
            AppProvidedItem appItem = (AppProvidedItem) itemInfo;
            if (packageNameSet.contains(appItem.getAppPackageName())) {
                LauncherModel.updateTapestryChildCount(itemInfo, true);
                return true;
            }
        } else if (itemInfo instanceof AppBarInfo) {
            AppBarInfo appBarInfo = (AppBarInfo) itemInfo;
            ArrayList<ShortcutInfo> contents = appBarInfo.getContents();
            // appBarInfo.remove during iteration on contents means concurrent list access...
            ArrayList<ShortcutInfo> appsToRemove = new ArrayList<ShortcutInfo>();
            for (ShortcutInfo info : contents) {
                if (packageNameSet.contains(info.getAppPackageName())) {
                    appsToRemove.add(info);
                }
            }
            for (ShortcutInfo info : appsToRemove) {
                appBarInfo.remove(info);
                LauncherModel.updateTapestryChildCount(info, true);
            }
            if (appBarInfo.getContents().isEmpty()) {
                LauncherModel.updateTapestryChildCount(itemInfo, true);
                return true;
            }
        }
        return false;
    }

    /**
     * The app-bar shortcuts of the updated apps, on the dashboard and in the tapestry shown, take
     * the apps' new titles and icons in the views shown; the model has saved them already.
     */
    public void updateShortcuts(ArrayList<ApplicationInfo> apps) {
        HashSet<ItemInfo> items = new HashSet<ItemInfo>(mClusterLayout.getAdapter().getUniqueItems());
        items.add(getDashboardAppBarView().getInfo());
        for (ItemInfo item : items) {
            if (!(item instanceof AppBarInfo)) {
                continue;
            }
            for (ShortcutInfo shortcut : ((AppBarInfo) item).getContents()) {
                LauncherModel.updateShortcutFromApps(shortcut, apps);
            }
            View view = item == getDashboardAppBarView().getInfo() ? getDashboardAppBarView()
                    : mClusterLayout.findViewByItemInfo(item);
            if (view instanceof AppBarView) {
                ViewGroup shortcutViews = ((CellLayout) view.findViewById(R.id.app_cell_layout)).getShortcutsAndWidgets();
                for (int i = 0; i < shortcutViews.getChildCount(); i++) {
                    BubbleTextView shortcutView = (BubbleTextView) shortcutViews.getChildAt(i);
                    shortcutView.applyFromShortcutInfo((ShortcutInfo) shortcutView.getTag());
                }
            }
        }
    }

    @Override
    public View getContent() {
        return null;
    }

    public void setSwitchingState(boolean isSwitching) {
        mIsSwitchingState = isSwitching;
    }

    /**
     * Prepare marks the wall as switching and End clears the flag; Step records progress for
     * isFinishedSwitchingState.
     */
    @Override
    public void onLauncherTransitionPrepare(Launcher l, boolean animated, boolean toWorkspace) {
        // animating in, using this as a common setup
        setSwitchingState(true);
    }

    @Override
    public void onLauncherTransitionStart(Launcher l, boolean animated, boolean toWorkspace) {
    }

    @Override
    public void onLauncherTransitionStep(Launcher l, float t) {
        mTransitionProgress = t;
    }

    @Override
    public void onLauncherTransitionEnd(Launcher l, boolean animated, boolean toWorkspace) {
        setSwitchingState(false);
    }

    public void scrollLeft() {
    }

    public void scrollRight() {
    }

    /**
     * Called when a drag enters an edge area. Direction 0 is left and is refused at scroll 0; any
     * other value is right and is refused at max scroll. A fresh entry clears the stop flag, so
     * only scrolls started after entry are stopped on exit.
     */
    public boolean onEnterScrollArea(int x, int y, int direction) {
        // Scrolling is allowed unless the scroller is already at the edge
        // in the requested direction.
        boolean allowed = true;
        mStopScrollOnDragExit = false;

        if (direction == 0) { // scrolling left
            if (mScroller.getScrollX() <= 0) {
                allowed = false;
            }
        } else { // scrolling right
            if (mScroller.getScrollX() >= mScroller.getMaxScroll()) {
                allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Stops only a scroll that scroll() started during this visit to the edge area, then clears
     * the flag.
     */
    public boolean onExitScrollArea() {
        // stop any scroll started while in the scroll area
        if (mStopScrollOnDragExit) {
            mScroller.stopCurrentScroll();
        }
        mStopScrollOnDragExit = false;
        return true;
    }

    /**
     * Drives drag edge scrolling from the drag x; scrollThreshold is not used. Inside a tapestry
     * it velocity-scrolls towards the matching end. On root it first settles at the current page's
     * boundary and flips a page only when the drag is already at that boundary.
     */
    public void scroll(int x, int scrollThreshold) {
        boolean inScrollHotzone;
        boolean isLeftOfWall;

        int wallWidth = mScroller.getMeasuredWidth();
        inScrollHotzone = false;

        // Scroll direction depends on which half of the wall the drag is in.
        if (x < (wallWidth / 2)) {
            isLeftOfWall = true;
        } else {
            isLeftOfWall = false;
        }

        if (onRootTapestry()) {
            // HomeDash only!
            int home;
            if (isLeftOfWall) {
                home = mScroller.getPageMinScroll();
            } else {
                home = mScroller.getPageMaxScroll();
            }

            // Check whether the current page boundary has been reached.
            int originOfInvisibleLine = mScroller.getScrollX() - home;
            if ((isLeftOfWall && originOfInvisibleLine <= 0)
                || (!isLeftOfWall && originOfInvisibleLine >= 0)) {
                // Flip to the next page.
                inScrollHotzone = true;
            } else {
                inScrollHotzone = false;

                mStopScrollOnDragExit = true;
                ScrollEndListener listener = new ScrollEndListener() {
                    @Override
                    public void onScrollEnd() {
                        mLauncher.getDragController().reTriggerScrollEvent();
                    }
                };
                mScroller.velocityScrollTo(home, listener);
            }

            // Flipping to the left is only allowed for a dragged object
            // that is allowed on standroid.
            DragObject dragObject = mLauncher.getDragController().getCurrentDragObject();
            // A left flip is refused when there is no drag object or standroid does not accept it;
            // the method returns before any flip.
            if (inScrollHotzone && isLeftOfWall) {
                if (dragObject == null || !StandroidDragHandler.isObjectAllowedOnStandroid(dragObject)) {
                    return;
                }
            }

            if (inScrollHotzone) {
                // The destination is clamped to the enum range, so a flip past the first or last
                // page stays on that page. The scroll event is re-triggered so a drag held at the
                // edge keeps flipping.
                int destinationPage = isLeftOfWall
                    ? Math.max(0, mCurrentHomeScreenPage.ordinal() - 1)
                    : Math.min(HomePage.values().length - 1, mCurrentHomeScreenPage.ordinal()
                        + 1);

                mScroller.goToPage(destinationPage, PAGE_FLIP_DURATION);
                mLauncher.getDragController().reTriggerScrollEvent();
            }
        } else {
            // Inside a tapestry: animated scroll towards the edge.
            if (isLeftOfWall) {
                mStopScrollOnDragExit = true;
                mScroller.velocityScrollTo(0);
            } else {
                mStopScrollOnDragExit = true;
                mScroller.velocityScrollToEnd();
            }
        }
    }

    /**
     * Hides the action bar for the drag and, for selectable items, arms the multi-select alarm
     * unless one is pending; the first item to start a drag stays the trigger item until the alarm
     * fires or is cancelled.
     */
    @Override
    public void onDragStart(DragSource source, ItemInfo info, int dragAction) {
        LauncherModel.setCurrentDragItem(info);

        mTapestryActionBar.hide();
        if (!(mMultiSelectAlarm.alarmPending()) && info.isSelectable()) {
            mMultiSelectAlarmListener.setTriggerItem(info);
            mMultiSelectAlarm.setAlarm(MULTISELECT_ACTIVATION_DELAY);
        }
    }

    /**
     * The action bar comes back only if multi-select did not begin during the drag;
     * onFinishMultiSelect shows it otherwise.
     */
    @Override
    public void onDragEnd() {
        if (!mLauncher.getMultiSelectManager().isActive()) {
            mTapestryActionBar.show();
        }
        LauncherModel.setCurrentDragItem(null);
    }

    /**
     * Clamps to 0 through max scroll before jumping there. Example: -50 becomes 0, and 5000 with a
     * max of 4000 becomes 4000.
     */
    public void setScrollPosition(int scrollTo) {
        if (scrollTo < 0) {
            scrollTo = 0;
        } else if (scrollTo > mScroller.getMaxScroll()) {
            scrollTo = mScroller.getMaxScroll();
        }
        mScroller.setScrollX(scrollTo);
    }

    /**
     * On root, a scroll saved on TAPESTRIES is mapped by its fraction through that partition.
     * Inside a tapestry the fraction of max scroll is used, but only when the title lay left of
     * the saved scroll. Otherwise the scroll goes to 0, except on a root page other than
     * TAPESTRIES, where it is left as it is. The saved info is cleared once used.
     */
    public void setScrollPositionRestored() {
        int[] scrollInfo = mLastOrientationScrollInfo;
        if (onRootTapestry()) {
            // restore scroll relative to tapestries position, if necessary
            if (scrollInfo != null && mCurrentHomeScreenPage == HomePage.TAPESTRIES) {
                // Example: saved {2500, 3000, 2000} gives 0.5 of the partition; with a new second
                // partition at 2500 and max 4000, the scroll becomes 2500 + 0.5 x 1500 = 3250.
                float percentWithinPartition = ((float) (scrollInfo[0] - scrollInfo[2]))
                    / (scrollInfo[1] - scrollInfo[2]);
                int restoredScroll =
                    mSecondPartitionAmount
                        + ((int) (percentWithinPartition *
                            (mScroller.getMaxScroll() - mSecondPartitionAmount)));
                setScrollPosition(restoredScroll);
                mLastOrientationScrollInfo = null;
            }
        } else if (scrollInfo != null && isTitleViewOffScreen()) {
            // restore scroll relative to tapestry page max
            float percentWithinPartition = ((float) (scrollInfo[0])) / scrollInfo[1];
            int restoredScroll = (int) (percentWithinPartition * mScroller.getMaxScroll());
            setScrollPosition(restoredScroll);
            mLastOrientationScrollInfo = null;
        } else {
            setScrollPosition(0);
        }
    }

    public void smoothScrollToEnd() {
        mScroller.smoothScrollToEnd();
    }

    public void velocityScrollToEnd(ScrollEndListener listener, int pixelsPerSecond) {
        mScroller.velocityScrollToEnd(listener, pixelsPerSecond);
    }

    public BreadcrumbLayout getBreadcrumbLayout() {
        return mBreadcrumbLayout;
    }

    public TapestryActionBar getTapestryActionBar() {
        return mTapestryActionBar;
    }

    public View getRightAnchorView() {
        return mRightAnchorView;
    }

    public View getCloseButtonContainer() {
        return mCloseButtonContainer;
    }

    public AppBarView getDashboardAppBarView() {
        return mDashboardAppBarView;
    }

    public ProgressBar getMainActivityIndicator() {
        return mMainActivityIndicator;
    }

    public StandroidView getStandroidView() {
        return mStandroidView;
    }

    public InterceptingScrollView getScrollView() {
        return mScroller;
    }

    /**
     * Forwards the scroll first, then, on root only, updates the pinned views, the background
     * level and the wallpaper offset.
     */
    @Override
    public void onScrollChange(int x, int y, int oldx, int oldy) {
        // Walking from the end lets a listener remove itself during the call, as
        // WallScrollChangeListener does, without the loop skipping the listeners not yet called.
        for (int i = mScrollChangeListeners.size() - 1; i >= 0; --i) {
            mScrollChangeListeners.get(i).onScrollChange(x, y, oldx, oldy);
        }
        if (onRootTapestry()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // keep dock, user photo and app bar in place while scrolling the first page
                int translateX = Math.min(x, getWidth());
                mHomeDock.setTranslationX(translateX);
                mUserPhoto.setTranslationX(translateX);
                mDashboardAppBarLayout.setTranslationX(translateX);
                // animate background visibility
                if (x >= 0 && x <= mFirstPartitionAmount) {
                    showPercentOfBackground(0.0f);
                } else if (x > mFirstPartitionAmount) {
                    showPercentOfBackground(1.0f);
                }
            } else {
                // animate background visibility
                if (x > mSecondPartitionAmount) {
                    showPercentOfBackground(1.0f);
                } else {
                    showPercentOfBackground(0.0f);
                }
            }
            // The wallpaper offset stops changing once the scroll passes the home pages.
            if (x < mHomescreensWidth) {
                setWallpaperOffsetForCurrentScroll(x);
            }
        }
    }

    public void setVisibleWidth(int visibleWidth) {
        // let cluster decide what minimum width to set at
        mClusterLayout.setVisibleWidth(visibleWidth);
    }

    /**
     * Flips between DASHBOARD and STANDROID with animation; any other page goes to DASHBOARD. An
     * ArrayIndexOutOfBoundsException from goToPage is swallowed, so the call then does nothing.
     */
    public void togglePages() {
        try {
            if (mCurrentHomeScreenPage == HomePage.DASHBOARD) {
                mScroller.goToPage(HomePage.STANDROID.ordinal(), true);
            } else {
                mScroller.goToPage(HomePage.DASHBOARD.ordinal(), true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignored
        }
    }

    public int getScrollPosition() {
        return mScroller.getScrollX();
    }

    public HomePage getCurrentHomeScreenPage() {
        return mCurrentHomeScreenPage;
    }

    /**
     * Acts only on root and only when the page changes. With no partitions yet it just sets the
     * field, which the Runnable posted by setHomescreenSizes later uses to go to that page.
     */
    public void gotoHomePage(boolean animate, HomePage page) {
        if (onRootTapestry() && (mCurrentHomeScreenPage != page)) {
            // only check against homescreen pages
            if (mScroller.isPartitionsEmpty()) {
                // the partitions aren't set up yet, so no scroll is necessary, just set page
                mCurrentHomeScreenPage = page;
            } else {
                mScroller.goToPage(page.ordinal(), animate);
            }
        }
    }

    /**
     * Converts a 0..1 fraction into a Drawable level clamped to 0..10000 and only acts when the
     * level changes. The drag layer's first background is kept in mBackground: level 0 removes it
     * from the drag layer and any higher level puts it back at that level. The wallpaper counts as
     * visible whenever the level is below full.
     */
    private void showPercentOfBackground(float fraction) {
        int level = (int) (FULL_BACKGROUND_LEVEL * fraction);
        if (level < 0) {
            level = 0;
        } else if (level > FULL_BACKGROUND_LEVEL) {
            level = FULL_BACKGROUND_LEVEL;
        }
        if (mCurrentBackgroundLevel != level) {
            DragLayer dl = mLauncher.getDragLayer();
            // The first call captures whatever background the drag layer has; if it had none and
            // the level is above 0, mBackground stays null when it is used.
            if (mBackground == null) {
                mBackground = dl.getBackground();
            }
            if (level == 0) {
                dl.setBackground(null);
            } else if (dl.getBackground() == null) {
                mBackground.setLevel(level);
                dl.setBackground(mBackground);
            } else {
                mBackground.setLevel(level);
            }
            mCurrentBackgroundLevel = level;
            // the wallpaper counts as visible while the background is not full
            if (level < FULL_BACKGROUND_LEVEL) {
                mLauncher.getWallpaperVisibilityManager().setOnRootTapestry(true);
            } else {
                mLauncher.getWallpaperVisibilityManager().setOnRootTapestry(false);
            }
        }
    }

    /**
     * Starts at 0, so a first call with fraction 0 changes nothing.
     */
    private int mCurrentBackgroundLevel = 0;

    /**
     * Steps of 1 make the offset continuous. The scroll is clamped to 0..wall width and mapped
     * linearly to a horizontal offset of 0.5..1.0, with the vertical offset fixed at 0.5. Example:
     * width 800 and scroll 400 give 0.75.
     */
    private void setWallpaperOffsetForCurrentScroll(int currentScroll) {
        mWallpaperManager.setWallpaperOffsetSteps(1, 1);

        int x = Math.max(0, Math.min(currentScroll, getWidth()));
        float pageWidth = getWidth();

        // scrolling across the first page moves the wallpaper offset from 0.5 to 1.0
        float newOffset = 0.5f + 0.5f * Math.max(0, Math.min(x, pageWidth)) / pageWidth;
        // Offsets need a window token, so calls before attach are only logged.
        IBinder windowToken = getWindowToken();
        if (windowToken != null) {
            mWallpaperManager.setWallpaperOffsets(windowToken, newOffset, 0.5f);
        } else {
            Log.w(TAG, "Can't set wallpaper offsets - window token is null");
        }
    }

    /**
     * Suggests a wallpaper size from the display's size range; the height is always the longest
     * side. The suggestion runs on a new thread so this call returns at once.
     */
    public void setWallpaperDimension() {
        float wallpaperTravelToScreenWidthRatio;

        Point outSmallestSize = new Point();
        Point outLargestSize = new Point();
        mLauncher.getWindowManager().getDefaultDisplay()
            .getCurrentSizeRange(outSmallestSize, outLargestSize);
        int maxDim = Math.max(outLargestSize.x, outLargestSize.y);
        int minDim = Math.min(outSmallestSize.x, outSmallestSize.y);

        int wallpaperWidth;
        int wallpaperHeight;

        // large screens size the wallpaper width from the screen aspect ratio
        if (LauncherApplication.isScreenLarge()) {
            // Large screens scale the longest side by wallpaperTravelToScreenWidthRatio. Example:
            // 1280 by 800 gives aspect 1.6, ratio about 1.5, so the width is 1920 and the height
            // 1280.
            wallpaperTravelToScreenWidthRatio = wallpaperTravelToScreenWidthRatio(maxDim, minDim);

            wallpaperWidth = (int) (maxDim * wallpaperTravelToScreenWidthRatio);
            wallpaperHeight = maxDim;
        } else {
            // Other screens use twice the shortest side or the longest side, whichever is larger.
            // Example: 800 by 1280 gives max(1600, 1280) = 1600.
            wallpaperWidth = Math.max(minDim * 2, maxDim);
            wallpaperHeight = maxDim;
        }

        final int finalWallpaperWidth = wallpaperWidth;
        final int finalWallpaperHeight = wallpaperHeight;
        (new Thread("setWallpaperDimension") {
            public void run() {
                mWallpaperManager.suggestDesiredDimensions(finalWallpaperWidth,
                    finalWallpaperHeight);
            }
        }).start();
    }

    // linear function of the screen aspect ratio giving the wallpaper width to screen ratio
    private float wallpaperTravelToScreenWidthRatio(int width, int height) {
        // A straight line in the aspect ratio: 1.6 maps to 0.4923 + 1.0077 = 1.5.
        float aspectRatio = width / (float) height;

        return 0.30769226f * aspectRatio + 1.0076923f;
    }

    public boolean isDropEnabled(DragObject dragObject) {
        return acceptDrop(dragObject);
    }

    public void onDrop(DragObject dragObject) {
    }

    public void onDragEnter(DragObject dragObject) {
    }

    public void onDragOver(DragObject dragObject) {
    }

    public void onDragExit(DragObject dragObject) {
    }

    public void onFlingToDelete(DragObject dragObject, int dropX, int dropY, PointF vel) {
    }

    /**
     * Only tapestry items are delegated, to the sub-tapestry container's drag handler;
     * acceptDrop likewise accepts only that type, so other items never drop on the wall itself.
     */
    public DropTarget getDropTargetDelegate(DragObject dragObject) {
        if (dragObject.dragInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY) {
            return mSubtapestryContainer.getSubtapestryDragHandler();
        } else {
            return null;
        }
    }

    public boolean acceptDrop(DragObject dragObject) {
        if (dragObject.dragInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY) {
            return true;
        }
        return false;
    }

    public void getLocationInDragLayer(int[] loc) {
        mLauncher.getDragLayer().getLocationInDragLayer(this, loc);
    }

    /**
     * Centres v in the wall. Example: a 1000 px wall and a 200 px view at 3000 in the scroll
     * content give 3000 - 400 = 2600. On root the result is raised to mHomescreensWidth so the
     * view never lands on the home pages, and it is then clamped to the scroll range.
     */
    public void setScrollPositionToView(View v) {
        int[] coord = getDescendantCoordRelativeToAncestor(v, mScrollContentContainer);
        int diff = (getWidth() - v.getWidth()) / 2;
        int scrollPosition = coord[0] - diff;
        if (onRootTapestry() && scrollPosition < mHomescreensWidth) {
            scrollPosition = mHomescreensWidth;
        }
        setScrollPosition(scrollPosition);
    }

    public View getScrollContentContainer() {
        return mScrollContentContainer;
    }

    // x,y of the descendant relative to the given ancestor, accounting for scroll
    private int[] getDescendantCoordRelativeToAncestor(View descendant, ViewGroup ancestor) {
        int[] coord = new int[] { 0, 0 };
        coord[0] += descendant.getLeft();
        coord[1] += descendant.getTop();
        ViewParent viewParent = descendant.getParent();
        while (viewParent instanceof View && viewParent != ancestor) {
            View view = (View) viewParent;
            coord[0] += view.getLeft() - view.getScrollX();
            coord[1] += view.getTop() - view.getScrollY();
            viewParent = view.getParent();
        }
        return coord;
    }

    public void addScrollChangeListener(ScrollChangeListener scl) {
        mScrollChangeListeners.add(scl);
    }

    public boolean removeScrollChangeListener(ScrollChangeListener scl) {
        return mScrollChangeListeners.remove(scl);
    }

    public boolean isResizeInProgress() {
        return mResizeFrameHandler.isResizing() || mStandroidResizeFrameHandler.isResizing();
    }

    /**
     * True only when restore info is pending and the title's right edge lies left of the saved
     * scroll, meaning the user had scrolled past the title before the restart.
     */
    public boolean isTitleViewOffScreen() {
        boolean result = false;
        if (mLastOrientationScrollInfo != null) {
            int[] coord = getDescendantCoordRelativeToAncestor(mTapestryTitle, mScrollContentContainer);
            if (coord[0] + mTapestryTitle.getMeasuredWidth() < mLastOrientationScrollInfo[0]) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public void onDestroy() {
        if (mUserPhoto != null) {
            mUserPhoto.onDestroy();
        }
    }

    /**
     * Forwards title, item-count and hero-item changes of the current tapestry to the title view;
     * setCurrentTapestry installs a new one each time a non-root tapestry is shown. The other
     * callbacks are ignored.
     */
    private final class TapestryCreateLayoutChangeListener implements TapestryChangeListener {
        @Override
        public void onTitleChange(String mTitle) {
            mTapestryTitle.onTitleChange(mTitle);
        }

        @Override
        public void onItemCountChange(int itemCount) {
            mTapestryTitle.onItemCountChange(itemCount);
        }

        @Override
        public void onVisibilityChange(boolean visible) {

        }

        @Override
        public void onHeroItemChange(ItemInfo mHeroItem) {
            mTapestryTitle.onHeroItemChange(mHeroItem);
        }

        @Override
        public void onNumeralIndicatorChange(int drawable) {

        }

        @Override
        public void onHeightIndexChange(int mHeightIndex) {

        }
    }

    /**
     * Cancels a pending multi-select alarm and clears its trigger item and single-select flag,
     * then always asks the manager to finish multi-select.
     */
    public void disableMultiSelectActivation() {
        if (mMultiSelectAlarm.alarmPending()) {
            mMultiSelectAlarm.cancelAlarm();
            mMultiSelectAlarmListener.setTriggerItem(null);
            mMultiSelectAlarmListener.useSingleSelect(false);
        }
        mLauncher.getMultiSelectManager().finishMultiSelect();
    }

    /**
     * While multi-select runs, the container stops taking long presses so each item gets its own,
     * and orientation is locked; onFinishMultiSelect reverses both.
     */
    @Override
    public void onBeginMultiSelect() {
        mTapestryActionBar.hide();
        // Remove container long press and let each item long press handled individually
        mScrollContentContainer.setLongClickable(false);
        mLauncher.lockScreenOrientation();
    }

    @Override
    public void onItemSelected(MultiSelectable item) {
    }

    @Override
    public void onAllItemsSelected() {
    }

    @Override
    public void onItemDeselected(MultiSelectable item) {
    }

    @Override
    public void onAllItemsDeselected() {
    }

    @Override
    public void onFinishMultiSelect() {
        mTapestryActionBar.show();
        // Enable container long press
        mScrollContentContainer.setLongClickable(true);
        mLauncher.unlockScreenOrientation(true);
    }

    /**
     * Adds standroid and app bar items only on a root page other than TAPESTRIES and only while
     * not every tapestry is selected.
     */
    @Override
    public void appendSelectableItems(HashSet<MultiSelectable> selectableItems) {
        if (!mSubtapestryContainer.areAllTapestriesSelected() && onRootTapestry() && mCurrentHomeScreenPage != HomePage.TAPESTRIES) {
            appendSelectableStandroidItems(selectableItems);
        }
    }

    /**
     * Collects selectable app bar shortcuts and the tags of standroid views that are selectable
     * MultiSelectable items; the HashSet drops duplicates.
     */
    private void appendSelectableStandroidItems(HashSet<MultiSelectable> selectableItems) {
        ArrayList<ShortcutInfo> contents = mDashboardAppBarView.getInfo().getContents();
        for (ShortcutInfo shortcut : contents) {
            if (shortcut.isSelectable()) {
                selectableItems.add(shortcut);
            }
        }
        List<View> stdViews = mStandroidView.getItemViews();
        for (View stdView : stdViews) {
            Object item = stdView.getTag();
            if (item instanceof MultiSelectable && ((MultiSelectable) item).isSelectable()) {
                selectableItems.add((MultiSelectable) item);
            }
        }
    }

    /**
     * True when every selectable standroid or app bar item is selected, and also true when there
     * are none.
     */
    public boolean areAllStandroidItemsSelected() {
        MultiSelectManager manager = mLauncher.getMultiSelectManager();
        HashSet<MultiSelectable> selectableItems = new HashSet<MultiSelectable>();
        appendSelectableStandroidItems(selectableItems);
        for (MultiSelectable item : selectableItems) {
            if (!manager.isItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One-shot stop check added by scrollToView: on each scroll step it tests whether the target
     * view lies wholly inside the wall and the scroll has reached the minimum, then stops the
     * scroller and removes itself.
     */
    class WallScrollChangeListener implements ScrollChangeListener {
        private int mMinScrollPosition;
        private View mViewToScrollTo;

        public WallScrollChangeListener(int mMinScrollPosition, View mViewToScrollTo) {
            this.mMinScrollPosition = mMinScrollPosition;
            this.mViewToScrollTo = mViewToScrollTo;
        }

        @Override
        public void onScrollChange(int x, int y, int oldx, int oldy) {
            if (mViewToScrollTo != null) {
                int[] location = new int[2];
                mLauncher.getDragLayer().getLocationInDragLayer(mViewToScrollTo, location);
                // Both edges must be strictly inside, so a view touching x 0 or the right edge
                // does not stop the scroll.
                if (location[0] > 0 && location[0] + mViewToScrollTo.getWidth() < getWidth() && getScrollPosition() >= mMinScrollPosition) {
                    mScroller.stopCurrentScroll();
                    removeScrollChangeListener(this);
                }
            }
        }

        @Override
        public void setVisibleWidth(int newWidth) {

        }
    }

    /**
     * Runs when the multi-select alarm fires: it begins single or multi-select, selects the item
     * captured at drag start, then resets both fields so the next alarm starts clean.
     */
    private class MultiSelectAlarmListener implements OnAlarmListener {
        private ItemInfo triggerItem;
        private boolean useSingleSelect;

        @Override
        public void onAlarm(Alarm alarm) {
            if (useSingleSelect) {
                mLauncher.getMultiSelectManager().beginSingleSelect();
            } else {
                mLauncher.getMultiSelectManager().beginMultiSelect();
            }
            mLauncher.getMultiSelectManager().selectItem(triggerItem);
            triggerItem = null;
            useSingleSelect = false;
        }

        public void setTriggerItem(ItemInfo item) {
            triggerItem = item;
        }

        public void useSingleSelect(boolean singleSelect) {
            useSingleSelect = singleSelect;
        }
    }

    /**
     * Maps 0 to 0 and 1 to 1 along a perspective-style curve; focalLength sets how sharp it is.
     * Example with 0.35 and input 0.5: (1 - 0.35/0.85) / (1 - 0.35/1.35) = 0.588 / 0.741, about
     * 0.79.
     */
    static class ZInterpolator implements TimeInterpolator {
        private float focalLength;

        public ZInterpolator(float foc) {
            focalLength = foc;
        }

        public float getInterpolation(float input) {
            return (1.0f - focalLength / (focalLength + input)) / (1.0f - focalLength / (focalLength + 1.0f));
        }
    }

    /**
     * Mirrors ZInterpolator about the midpoint: f(t) = 1 - z(1 - t), so it is slow at first and
     * fast at the end, while z is the reverse.
     */
    static class InverseZInterpolator implements TimeInterpolator {
        private ZInterpolator zInterpolator;

        public InverseZInterpolator(float foc) {
            zInterpolator = new ZInterpolator(foc);
        }

        public float getInterpolation(float input) {
            return 1 - zInterpolator.getInterpolation(1 - input);
        }
    }

    /**
     * Applies the inverse curve with focal length 0.35, then a decelerate curve with factor 3.
     */
    public static class ZoomInInterpolator implements TimeInterpolator {

        private final InverseZInterpolator inverseZInterpolator = new InverseZInterpolator(0.35f);
        private final DecelerateInterpolator decelerate = new DecelerateInterpolator(3.0f);

        public ZoomInInterpolator() {
        }

        public float getInterpolation(float input) {
            return decelerate.getInterpolation(inverseZInterpolator.getInterpolation(input));
        }
    }

    /**
     * Applies the z curve with focal length 0.13, then a gentle decelerate curve with factor 0.75.
     */
    public static class ZoomOutInterpolator implements TimeInterpolator {
        private final DecelerateInterpolator decelerate = new DecelerateInterpolator(0.75f);
        private final ZInterpolator zInterpolator = new ZInterpolator(0.13f);

        public ZoomOutInterpolator() {
        }

        public float getInterpolation(float input) {
            return decelerate.getInterpolation(zInterpolator.getInterpolation(input));
        }
    }
}
