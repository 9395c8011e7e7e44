/*
 * Builds the views for launcher items and applies the model's loading callbacks to the wall. Each
 * item's integer itemType maps to a small MiniBinder, which creates, reuses, sizes, refreshes and
 * unbinds that item's view. getViewForItem looks up the binder and tries to reuse a recycled view,
 * creating a new one only if that fails. It then sets layout params from the item's spans, a
 * shared scale factor and frame size, and margins that can depend on neighbouring items through
 * IBindingContext. The binder table is filled once in the constructor, so every item type must be
 * registered there before any view is requested. The callbacks mostly forward to the launcher and
 * wall, but bindTapestryItems rebuilds the cluster adapter and schedules the zoom-in through
 * posted runnables and a layout-complete hook.
 */
package com.android.launcher2;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.R;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.animation.TapestryTransitionController;
import com.garridex.launcher.helpers.BookFilteringHelper;
import com.garridex.launcher.helpers.BookSortingHelper;
import com.garridex.launcher.helpers.PocketHelper;
import com.garridex.launcher.item.AppBarInfo;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.HelpItemInfo;
import com.garridex.launcher.item.KoboTextInfo;
import com.garridex.launcher.item.MagazineInfo;
import com.garridex.launcher.item.MovieInfo;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.item.PocketMoreInfo;
import com.garridex.launcher.item.SongInfo;
import com.garridex.launcher.item.StackInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.item.WebsiteInfo;
import com.garridex.launcher.library.LibrarySyncer;
import com.garridex.launcher.memory.MemoryChecker;
import com.garridex.launcher.pinning.view.PinnedBookView;
import com.garridex.launcher.pinning.view.PinnedImageView;
import com.garridex.launcher.pinning.view.PinnedImageWithText;
import com.garridex.launcher.pinning.view.PinnedMagazineView;
import com.garridex.launcher.pinning.view.PinnedStackView;
import com.garridex.launcher.pinning.view.PinnedTextView;
import com.garridex.launcher.pinning.view.PinnedVideoView;
import com.garridex.launcher.pinning.view.PinnedWebsiteView;
import com.garridex.launcher.tapestry.ClusterAdapter;
import com.garridex.launcher.tapestry.view.AppBarView;
import com.garridex.launcher.tapestry.view.BreadcrumbLayout;
import com.garridex.launcher.tapestry.view.ClusterLayout;
import com.garridex.launcher.tapestry.view.StandroidView;
import com.garridex.launcher.tapestry.view.SubTapestryContainerView;
import com.garridex.launcher.view.HeroView;
import com.garridex.launcher.view.InteractivePinningJITView;
import com.garridex.launcher.view.ViewMoreView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the model's callback target and as the missing-book-data listener; the constructor
 * registers this instance with LibrarySyncer.
 */
public class ModelBinder implements LauncherModel.Callbacks, LibrarySyncer.IMissingBookDataListener {

    private Launcher mLauncher;
    /**
     * Scratch array for widget size conversion, reused across binds; it is replaced by whatever
     * array WidgetController.getWidgetLayoutSize returns.
     */
    private int[] mTmpSpanXY = new int[2];
    static final boolean DEBUG_WIDGETS = false;
    /**
     * Keyed by itemType. Several types can share one binder, for example types 0 and 1 both map to
     * the shortcut binder; a later put for the same type replaces the earlier binder.
     */
    private SparseArray<MiniBinder> mBinders = new SparseArray<ModelBinder.MiniBinder>();
    /**
     * Counts the binders that accept recycled views and doubles as the next view type to hand out,
     * so view types stay contiguous from 0.
     */
    private int mNumReusableBinders = 0;

    /**
     * On a side not next to another app bar, the base spacing is tripled; with 8 px spacing that
     * gives a 24 px margin.
     */
    static final double APPBAR_MARGIN_MULTIPLE = 3.0;

    public ModelBinder(Launcher launcher) {
        mLauncher = launcher;
        // mLauncher must be set first, because each MiniBinder constructor reads resources through
        // it.
        initializeBinders();
        LibrarySyncer.setMissingBookDataListener(this);
    }

    private Wall getWall() {
        return mLauncher.getWall();
    }

    private DragController getDragController() {return mLauncher.getDragController();}

    private AppsCustomizeTabHost getAppsCustomizeTabHost() {
        return mLauncher.getAppsCustomizeTabHost();
    }

    private AppsCustomizePagedView getAppsCustomizePagedView() {
        return mLauncher.getAppsCustomizePagedView();
    }

    @Override
    public boolean setLoadOnResume() {
        return mLauncher.setLoadOnResume();
    }

    @Override
    public void startBinding() {
        // Binding starts from scratch: drop auto-advancing widgets and cached widget views
        mLauncher.getWidgetController().clearWidgetsToAutoAdvance();
        mLauncher.getAppWidgetHost().clearAllViews();
    }

    /**
     * Reusable binders get consecutive view types in registration order. Non-reusable binders keep
     * -1, the same value getItemViewType returns for items with no binder.
     */
    private void addBinder(MiniBinder binder, boolean canReuseBinderViews, int... itemTypes) {
        if (canReuseBinderViews) {
            binder.setViewType(mNumReusableBinders);
            mNumReusableBinders++;
        }
        for (int itemType : itemTypes) {
            mBinders.put(itemType, binder);
        }
    }

    private void initializeBinders() {

        // App bars hide their right bar and drop the facing margins when the next item is also an
        // app bar, so adjacent bars join up.
        MiniBinder appBarBinder = new MiniBinder() {

            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout, IBindingContext bindingContext) {
                // This overload dereferences bindingContext, so app bars must be bound with a
                // non-null context.
                AppBarView rv = (AppBarView)getViewForItem(item, parentLayout);
                rv.setRightBarVisible(!(bindingContext.getSuccessor(item) instanceof AppBarInfo));
                return rv;
            }

            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return AppBarView.fromXml(mLauncher, (AppBarInfo)item);
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse, IBindingContext bindingContext) {
                AppBarView rv = (AppBarView)reuseViewForItem(item, parentLayout, reuse);
                rv.setRightBarVisible(!(bindingContext.getSuccessor(item) instanceof AppBarInfo));
                return rv;
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                return AppBarView.fromView(reuse, (AppBarInfo)item);
            }

            @Override
            protected int getLeftMargin(ItemInfo item, IBindingContext bindingContext) {
                // A null predecessor fails the instanceof test, so the first app bar gets the
                // widened margin. With spacing 10 and a non-app-bar neighbour, (int)(10 * 3.0) =
                // 30.
                return bindingContext.getPredecessor(item) instanceof AppBarInfo ? 0 : (int)(super.getLeftMargin(item, bindingContext) * APPBAR_MARGIN_MULTIPLE);
            }

            @Override
            protected int getRightMargin(ItemInfo item, IBindingContext bindingContext) {
                return bindingContext.getSuccessor(item) instanceof AppBarInfo ? 0 : (int)(super.getRightMargin(item, bindingContext) * APPBAR_MARGIN_MULTIPLE);
            }

            @Override
            public void refreshViewForItem(ItemInfo item, View itemView, IBindingContext bindingContext) {
                // The base refresh rewrites the margins; the right bar is then recomputed because
                // the successor may have changed since the view was built.
                super.refreshViewForItem(item, itemView, bindingContext);
                ((AppBarView)itemView).setRightBarVisible(!(bindingContext.getSuccessor(item) instanceof AppBarInfo));
            }

        };
        // This is the first reusable registration, so app bars get view type 0.
        addBinder(appBarBinder, true, LauncherSettings.Favorites.ITEM_TYPE_APPBAR);

        MiniBinder shortcutBinder = new MiniBinder() {

            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return mLauncher.createShortcut((ShortcutInfo) item);
            }

        };
        // The shortcut binder does not override reuse, so a recycled view passed in is ignored and
        // a new shortcut view is always created.
        addBinder(shortcutBinder, false, LauncherSettings.Favorites.ITEM_TYPE_APPLICATION, LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT);

        MiniBinder movieBinder = new MiniBinder() {

            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return PinnedVideoView.fromXml(mLauncher, parentLayout, (MovieInfo)item);
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                return PinnedVideoView.fromView(reuse, mLauncher, (MovieInfo)item);
            }
        };
        addBinder(movieBinder, true, LauncherSettings.Favorites.ITEM_TYPE_MOVIE);

        MiniBinder imageBinder = new MiniBinder() {

            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return PinnedImageView.fromXml(R.layout.pinned_image, mLauncher, parentLayout, (PinnedItemInfo)item);
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                return PinnedImageView.fromView(reuse, mLauncher, (PinnedItemInfo)item);
            }
        };
        // Two item types share this binder and the same pinned-image view type.
        addBinder(imageBinder, true, LauncherSettings.Favorites.ITEM_TYPE_IMAGE, LauncherSettings.Favorites.ITEM_TYPE_ALBUM);

        MiniBinder koboTextBinder = new MiniBinder(){
            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return PinnedTextView.fromXml(R.layout.pinned_kobo_text, mLauncher, parentLayout, (KoboTextInfo)item);
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                return PinnedTextView.fromView(reuse, mLauncher, (KoboTextInfo)item);
            }
        };
        addBinder(koboTextBinder, true, LauncherSettings.Favorites.ITEM_TYPE_KOBO_TEXT);

        MiniBinder songBinder = new MiniBinder(){
            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return PinnedImageWithText.fromXml(R.layout.pinned_song, mLauncher, parentLayout,
                        (SongInfo)item);
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                return PinnedImageWithText.fromView(reuse, mLauncher, (SongInfo)item);
            }
        };
        addBinder(songBinder, true, LauncherSettings.Favorites.ITEM_TYPE_SONG);

        MiniBinder genericItemBinder = new MiniBinder() {

            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return PinnedTextView.fromXml(R.layout.pinned_text, mLauncher, parentLayout,
                        (PinnedItemInfo)item);
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                return PinnedTextView.fromView(reuse, mLauncher, (PinnedItemInfo)item);
            }

            @Override
            protected void configureLayoutParams(ViewGroup.LayoutParams param, ItemInfo item) {
                super.configureLayoutParams(param, item);
                // The base sets width from spanX and scales only positive values, so this branch
                // is taken only when spanX equals the WRAP_CONTENT constant.
                if (param.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // Wrap-content widths get the default pinned text width instead
                    param.width = mLauncher.getResources().
                            getDimensionPixelSize(R.dimen.pinned_text_default_width);
                }
            }
        };
        addBinder(genericItemBinder, true, LauncherSettings.Favorites.ITEM_TYPE_PINNED);

        // Widget views come from the item's hostView or the widget host, never from a recycled
        // view, so this binder is registered as non-reusable.
        MiniBinder appWidgetBinder = new MiniBinder() {

            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return getAppWidgetView((LauncherAppWidgetInfo)item);
            }

            @Override
            public void unbindViewForItem(View view, ItemInfo item) {
                // remove the view from the cache of views the widget controller keeps
                LauncherAppWidgetInfo widgetInfo = (LauncherAppWidgetInfo) item;
                // The base unbind is not called, so widget views are only dropped from the
                // controller and never receive UnbindableView.unbind.
                mLauncher.getWidgetController().removeAppWidgetView(widgetInfo);
            }

            @Override
            protected void configureLayoutParams(ViewGroup.LayoutParams param, ItemInfo item) {
                // Unlike the base binder, widget spans are not scaled by frame and factor; they
                // are converted by WidgetController.getWidgetLayoutSize instead.
                param.width = item.spanX;
                param.height = item.spanY;

                // If either span is zero or negative, the raw span values stay as width and
                // height.
                if (param.width > 0 && param.height > 0) {
                    mTmpSpanXY = WidgetController.getWidgetLayoutSize(mLauncher, param.width,
                            param.height, mTmpSpanXY);
                    param.width = mTmpSpanXY[0];
                    param.height = mTmpSpanXY[1];
                }
            }

        };
        addBinder(appWidgetBinder, false, LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET);

        MiniBinder websiteBinder = new MiniBinder() {
            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return PinnedWebsiteView.fromXml(mLauncher, parentLayout, (WebsiteInfo)item);
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                return PinnedWebsiteView.fromView(reuse, mLauncher, (WebsiteInfo)item);
            }
        };
        addBinder(websiteBinder, true, LauncherSettings.Favorites.ITEM_TYPE_WEBSITE, LauncherSettings.Favorites.ITEM_TYPE_POCKET);

        // There is no reuse override, so every bind creates a new InteractivePinningJITView.
        MiniBinder InteractiveJitCTABinder = new MiniBinder() {
            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return new InteractivePinningJITView(mLauncher, item);
            }
        };
        addBinder(InteractiveJitCTABinder, false, LauncherSettings.Favorites.ITEM_TYPE_HELP);

        // The book, magazine, stack and view-more binders follow the same pattern: they inflate on
        // first use and refill a recycled view of the same type afterwards.
        MiniBinder bookBinder = new MiniBinder() {

            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return PinnedBookView.fromXml(mLauncher, parentLayout, (BookInfo) item);
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                return PinnedBookView.fromView(reuse, mLauncher, (BookInfo)item);
            }
        };
        addBinder(bookBinder, true, LauncherSettings.Favorites.ITEM_TYPE_BOOK);

        MiniBinder magazineBinder = new MiniBinder() {

            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return PinnedMagazineView.fromXml(mLauncher, parentLayout, (MagazineInfo) item);
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                return PinnedMagazineView.fromView(reuse, mLauncher, (MagazineInfo) item);
            }
        };
        addBinder(magazineBinder, true, LauncherSettings.Favorites.ITEM_TYPE_MAGAZINE);

        MiniBinder stackBinder = new MiniBinder() {
            @Override
            public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                return PinnedStackView.fromXml(mLauncher, parentLayout, (StackInfo) item);
            }

            @Override
            public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                return PinnedStackView.fromView(reuse, mLauncher, (StackInfo) item);
            }
        };
        addBinder(stackBinder, true, LauncherSettings.Favorites.ITEM_TYPE_STACK);

        MiniBinder viewMoreBinder = new MiniBinder() {
                @Override
                public View getViewForItem(ItemInfo item, ViewGroup parentLayout) {
                    return ViewMoreView.fromXml(R.layout.pocket_view_more, mLauncher,
                            parentLayout, (PocketMoreInfo)item);
                }

                @Override
                public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
                    return ViewMoreView.fromView(reuse, mLauncher, (PocketMoreInfo)item);
                }
            };
        addBinder(viewMoreBinder, true, LauncherSettings.Favorites.ITEM_TYPE_POCKET_MORE);

    }

    private MiniBinder findBinder(ItemInfo item) {
        // A null item and an unregistered itemType both yield null, which the public methods turn
        // into an exception or a -1 view type.
        return item == null ? null : mBinders.get(item.itemType);
    }


    // ====== view binding methods =======

    public int getViewTypeCount() {
        // With the current registrations there are 11 reusable binders, so view types run from 0
        // to 10.
        return mNumReusableBinders;
    }

    public int getItemViewType(ItemInfo item) {
        MiniBinder binder = findBinder(item);
        // Returns -1 both for types with no binder and for non-reusable binders.
        return binder != null ? binder.getViewType() : -1;
    }

    /**
     * item must be non-null, because item.unbind() runs unconditionally, even when no binder
     * matches.
     */
    public void unbindViewForItem(View view, ItemInfo item) {
        MiniBinder binder = findBinder(item);
        if (binder != null) {
            // Pending view animations are cancelled before unbinding, so none keeps running on a
            // view that may be recycled.
            view.animate().cancel();
            binder.unbindViewForItem(view, item);
        }
        item.unbind();
    }

    public View getHeroViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
        // Layout values are skipped and no binding context is passed. Hero mode is switched on
        // afterwards, and normal binds switch it off again when they reuse the view.
        View itemView = getViewForItem(item, parentLayout, reuse, false);

        if(itemView instanceof HeroView) {
            ((HeroView) itemView).enableHeroMode();
        }

        return itemView;
    }

    /**
     * Get view for item (possibly reused)
     */
    public View getViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse, IBindingContext bindingContext) {
        // This is the common path: it always applies layout params using the supplied neighbour
        // context.
        return getViewForItem(item, parentLayout, reuse, true, bindingContext);
    }

    public View getViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse, boolean setLayoutValues) {
        return getViewForItem(item, parentLayout, reuse, setLayoutValues, null);
    }

    /**
     * The memory check runs before every bind. Reuse is tried only when a recycled view is given,
     * and a null result, as from the base MiniBinder, falls through to creating a new view.
     */
    public View getViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse, boolean setLayoutValues, IBindingContext bindingContext) {
        View itemView = null;
        MemoryChecker.checkMemoryUsage();

        MiniBinder binder = findBinder(item);
        if (binder == null) {
            throw new UnsupportedOperationException("Can't bind view for item: " + item);
        }

        if (reuse != null) {

            itemView = binder.reuseViewForItem(item, parentLayout, reuse, bindingContext);

            // A recycled view may have been a hero view, so hero mode is cleared before the view
            // is shown as an ordinary item.
            if(itemView instanceof HeroView)
                ((HeroView) itemView).disableHeroMode();
        }

        if (itemView == null) {
            itemView = binder.getViewForItem(item, parentLayout, bindingContext);
        }
        if (setLayoutValues) {
            binder.setLayoutParams(itemView, item, bindingContext);
        }
        // The tag links the view back to its item; unbindDeletedStandroidItem reads it to find
        // views by guid.
        itemView.setTag(item);
        return itemView;
    }

    /**
     * Refreshing reapplies binder-specific layout to an existing view without rebuilding it; for
     * most binders that means margins and size only.
     */
    public void refreshViewForItem(ItemInfo item, View itemView, IBindingContext bindingContext) {
        MiniBinder binder = findBinder(item);
        if (binder == null) {
            throw new UnsupportedOperationException("Can't bind view for item: " + item);
        }
        binder.refreshViewForItem(item, itemView, bindingContext);
    }

    /**
     * Order matters. The host's cached view is used first, a view inflated under a different
     * orientation is dropped from the widget controller, and a new view is created and bound only
     * if hostView is still null.
     */
    private AppWidgetHostView getAppWidgetView(LauncherAppWidgetInfo item) {
        // standroid widgets are those whose parent GUID is the root tapestry guid
        boolean isStandroidWidget = LauncherSettings.Favorites.isRootTapestry(item.parent_guid);

        // Add the widget view.
        AppWidgetProviderInfo appWidgetInfo;
        LauncherAppWidgetHost widgetHost = mLauncher.getAppWidgetHost();

        if (item.hostView == null) {
            // Try to get a view the widget host already has. If this returns null,
            // then we need to bind a new widget view to this instance.
            item.hostView = widgetHost.getWidgetView(item.appWidgetId);
        }
        LauncherAppWidgetHostView lahv = (LauncherAppWidgetHostView)item.hostView;
        if ((lahv != null) && lahv.orientationChangedSinceInflation()) {
            mLauncher.getWidgetController().removeAppWidgetView(item);
        }
        // The provider info is read on every call because both createView and the auto-advance
        // check need it.
        appWidgetInfo = mLauncher.getAppWidgetManager().getAppWidgetInfo(item.appWidgetId);
        if (item.hostView == null) {
            item.hostView = widgetHost.createView(mLauncher, item.appWidgetId, appWidgetInfo);
            item.onBindAppWidget(mLauncher);
        }

        // verify that we've added or removed this as a standroid widget appropriately
        if (isStandroidWidget) {
            widgetHost.addStandroidWidget(item.appWidgetId);
        } else {
            widgetHost.removeStandroidWidget(item.appWidgetId);
        }
        mLauncher.getWidgetController().addWidgetToAutoAdvanceIfNeeded(item.hostView, appWidgetInfo);

        return item.hostView;
    }

    @Override
    public void finishBindingItems(boolean isWorkspaceEmpty) {
        // Completes pending widget adds, refreshes the market icon, clears the wall's loading
        // state and then notifies search, in that order.
        setLoadOnResume();

        mLauncher.getWidgetController().completePendingAdds();
        mLauncher.updateAppMarketIcon();

        mLauncher.setWallLoading(false);

        // Let the search container know the tapestry items are bound.
        mLauncher.getSearchContainer().onTapestryItemsBound();
    }

    @Override
    public void bindAllApplications(final ArrayList<ApplicationInfo> apps) {
        Runnable setAllAppsRunnable = new Runnable() {
            public void run() {
                // The null check sits inside the runnable because the runnable may run on a later
                // pass, when the paged view can differ.
                if (getAppsCustomizePagedView() != null) {
                    getAppsCustomizePagedView().setApps(apps);
                }
            }
        };

        View progressBar =
            getAppsCustomizeTabHost().findViewById(R.id.apps_customize_progress_bar);
        if (progressBar != null) {
            // Remove the progress bar entirely
            ((ViewGroup)progressBar.getParent()).removeView(progressBar);

            // We just post the call to setApps so the user sees the progress bar
            // disappear-- otherwise, it just looks like the progress bar froze
            // which doesn't look great
            getAppsCustomizeTabHost().post(setAllAppsRunnable);
        } else {
            // Without a progress bar we can set the list of applications directly.
            setAllAppsRunnable.run();
        }
    }

    /**
     * A package was installed.
     */
    public void bindAppsAdded(final ArrayList<ApplicationInfo> apps) {
        // Only the side effect of setLoadOnResume matters here; its return value is ignored.
        setLoadOnResume();

        if (getAppsCustomizePagedView() != null) {
            getAppsCustomizePagedView().addApps(apps);
        }
    }

    /**
     * A package was updated.
     */
    public void bindAppsUpdated(final ArrayList<ApplicationInfo> apps) {
        setLoadOnResume();

        // The wall and the apps view are each updated only if present.
        if (getWall() != null) {
            getWall().updateShortcuts(apps);
        }

        if (getAppsCustomizePagedView() != null) {
            getAppsCustomizePagedView().updateApps(apps);
        }
    }

    /**
     * Packages were removed. Items are removed from the wall only if the
     * removal is permanent.
     */
    public void bindAppsRemoved(final ArrayList<String> packageNames, boolean permanent) {
        // Temporary removals leave wall items in place; the all-apps list and the drag controller
        // are updated either way.
        if (permanent) {
            // The app has been permanently removed from the system; remove its items from the view.
            getWall().removeDeletedPackageItems(packageNames);
        }
        if (getAppsCustomizePagedView() != null) {
            getAppsCustomizePagedView().removeApps(packageNames);
        }

        // Notify the drag controller.
        getDragController().onAppsRemoved(packageNames, mLauncher);
    }

    /**
     * A number of packages were updated.
     */
    public void bindPackagesUpdated() {
        if (getAppsCustomizePagedView() != null) {
            getAppsCustomizePagedView().onPackagesUpdated();
        }
    }

    public boolean isAllAppsVisible() {
        return mLauncher.isAllAppsVisible();
    }


    @Override
    public void setCurrentTapestryGuid(String guid) {
        mLauncher.setCurrentTapestryGuid(guid);
    }

    @Override
    public void unbindDeletedTapestryItem(ItemInfo item){
        Wall wall = mLauncher.getWall();
        // Non-tapestry items are found by a linear guid scan of the adapter. TextUtils.equals
        // treats two null guids as equal, and only the first match is handled.
        if (!(item instanceof TapestryInfo)) {
            ClusterLayout clusterLayout = wall.getClusterLayout();
            ClusterAdapter adapter = clusterLayout.getAdapter();
            for(int i = 0; i < adapter.getCount(); i++) {
                ItemInfo info = adapter.getItem(i);
                if(TextUtils.equals(item.guid, info.guid)) {
                    // If the sort helper already handled the removal, it returns true and the
                    // animated removal is skipped.
                    if (!BookSortingHelper.removeSortedItemIfUsingNonCustomSort(mLauncher, info)) {
                        clusterLayout.smoothRemoveItem(info, null);
                    }
                    return;
                }
            }
        } else {
            // Tapestries are not in the cluster adapter; they are removed from the sub-tapestry
            // container instead.
            SubTapestryContainerView subtapestryContainerView = wall.getSubtapestryContainer();
            subtapestryContainerView.animateRemoveTapestry((TapestryInfo)item);
        }

    }

    @Override
    public void unbindDeletedStandroidItem(ItemInfo item){
        StandroidView standroidView = mLauncher.getWall().getStandroidView();
        List<View> standroidViews = standroidView.getItemViews();
        for(View view: standroidViews) {
            // The item is matched through the tag set in getViewForItem, and only the first view
            // with that guid is removed.
            ItemInfo viewItem = (ItemInfo)view.getTag();
            if(item.guid.equals(viewItem.guid)){
                standroidView.removeContentView(view);
                break;
            }
        }
    }

    /** When the LastRead cache changes and the current tapestry is sorted by recently read,
     *  re-sort the book collection if it contains an affected book.
     * @param bookDateLastReadCache:
     *                      HashMap (volumeID, lastReadDate) of last read values for books.
     */
    @Override
    public void dateLastReadCacheChanged(HashMap<String, Long> bookDateLastReadCache){
        final Wall wall = mLauncher.getWall();
        // Sort order is stored per tapestry, so the current tapestry's guid picks which preference
        // applies.
        BookSortingHelper.TapestryBookListSortType sortType = LauncherPrefs.getSortType(mLauncher, mLauncher.getWall().getCurrentTapestryGuid());
        if (sortType == BookSortingHelper.TapestryBookListSortType.BY_RECENTLY_READ) {
            ClusterLayout clusterLayout = wall.getClusterLayout();
            ClusterAdapter clusterAdapter = clusterLayout.getAdapter();
            if (clusterAdapter == null) {
                // if there is no adapter, then there is nothing to update.
                return;
            }

            ArrayList<BookInfo> clusterAdapterBooks = clusterAdapter.getBookList();
            // The collection is re-sorted at most once, as soon as any listed book appears in the
            // cache, and not at all if none do.
            for (BookInfo book : clusterAdapterBooks) {
                if (bookDateLastReadCache.containsKey(book.volumeID)) {
                    BookSortingHelper.sortAndLayoutBookCollectionIfUsingNonCustomSort(mLauncher);
                    return;
                }
            }
        }
    }

    @Override
    public void bindTapestryItem(ItemInfo item) {
        Wall wall = mLauncher.getWall();
        // Only pinned items go into the cluster; they are dropped silently if no adapter is set
        // yet. Item types that are neither pinned nor tapestries are ignored.
        if (item instanceof PinnedItemInfo) {
            ClusterLayout cl = wall.getClusterLayout();
            ClusterAdapter adapter = cl.getAdapter();
            if (adapter != null) {
                adapter.insertItem(item);
                BookSortingHelper.sortAndLayoutBookCollectionIfUsingNonCustomSort(mLauncher);
            }
        }
        else if (item instanceof TapestryInfo) {
            wall.getSubtapestryContainer().addTapestrySpineView((TapestryInfo)item);
        }
    }

    @Override
    public void bindStandroidItem(ItemInfo item){
        // Items added while another tapestry is showing are not added to the standroid view now.
        final boolean inStandroid = mLauncher.getWall().onRootTapestry();
        if(inStandroid) {
            mLauncher.getWall().getStandroidView()
                    .addContentViewForItem(item, null, false);
        }
    }

    @Override
    public void bindHomeScreenItems(AppBarInfo dashboardAppBar, ArrayList<ItemInfo> standroidItems) {
        // Nulling hostView makes getAppWidgetView fetch or create the widget view again for these
        // items.
        for(ItemInfo itemInfo : standroidItems) {
            // clear cached widget host views so they are looked up again when bound
            if(itemInfo instanceof LauncherAppWidgetInfo) {
                ((LauncherAppWidgetInfo)itemInfo).hostView = null;
            }
        }

        getWall().getDashboardAppBarView().init(dashboardAppBar);
        getWall().getStandroidView().setContents(standroidItems);
    }

    @Override
    public void bindTapestryItems(final LauncherModel.BreadcrumbData breadcrumbData, ArrayList<TapestryInfo> breadcrumbs,
                                  ArrayList<ItemInfo> topItems, ArrayList<ItemInfo> bottomItems,
                                  ArrayList<TapestryInfo> subTapestries, boolean showSpinner) {
        final Wall wall = mLauncher.getWall();

        final TapestryTransitionController tapestryTransitionController = mLauncher.getTapestryTransitionController();

        // The caller's list is changed: its last entry becomes the current tapestry and only
        // ancestors remain. The list must hold at least one entry, or remove throws.
        final TapestryInfo currentTapestry = breadcrumbs.remove(breadcrumbs.size() - 1);

        // Set the title of the tapestry, which is the last one in the list
        boolean isRootView = breadcrumbs.size() == 0; // are we on the root tapestry?
        wall.setCurrentTapestry(currentTapestry, showSpinner);

        // Add breadcrumbs. If isRootView is false and there is already a child in the breadcrumb
        // (the home button), then do not add breadcrumbs, they have already been added.
        final BreadcrumbLayout breadcrumbLayout = wall.getBreadcrumbLayout();
        // Breadcrumbs are added only when below the root, when just one child (the home button) is
        // present, and when no opening transition is running.
        if (!isRootView && breadcrumbLayout.getChildCount() == 1 && !tapestryTransitionController.isTapestryOpening()) {
            breadcrumbLayout.addBreadcrumbViews(mLauncher, breadcrumbs);
        }

        final ClusterLayout cl = wall.getClusterLayout();
        // Scroll to the top when opening a tapestry whose parent is the root
        if (!tapestryTransitionController.isTapestryClosing() && tapestryTransitionController.isTapestryOpening()) {
            if (currentTapestry.parent_guid.equals(LauncherSettings.Favorites.ROOT_TAPESTRY_GUID)) {
                wall.setScrollPosition(0);
            }
        }

        // A new adapter is built on every call and replaces the previous one on the cluster
        // layout.
        ClusterAdapter adapter = new ClusterAdapter(this);
        // Only setup help item if we're not in a drag (otherwise it will get in the way!)
        if (!mLauncher.getDragController().isDragging()) {
            adapter.setEmptyItemInfo(new HelpItemInfo(mLauncher.getCurrentTapestryGuid()));
        }

        // Pocket tapestries get a view-more item once the item limit is reached, and always start
        // scrolled to the top.
        if(LauncherSettings.Favorites.isPocketTapestry(currentTapestry.guid)){
            adapter.setViewMoreItemInfo(new PocketMoreInfo(mLauncher),
                                            PocketHelper.MAXIMUM_ITEMS_TO_SHOW);
            wall.setScrollPosition(0);
        }

        // Data is set before the adapter is attached, and the search filter is applied only after
        // attaching, so it works on the new adapter.
        adapter.setData(topItems, bottomItems);
        cl.setAdapter(adapter);
        mLauncher.getSearchContainer().filterBooksCollectionIfActive();
        final SubTapestryContainerView subTapestryContainer = wall.getSubtapestryContainer();
        @SuppressWarnings("ResourceType") final LinearLayout tapestryContainer = (LinearLayout) wall.getScrollView().
                findViewById(R.id.tapestry_content_container);
        // The two views swap places if needed. On the root, sub-tapestries come before the
        // create-tapestry view; elsewhere they come after it.
        final int createTapestryIndex = tapestryContainer.indexOfChild(wall.getCreateTapestry());
        final int subTapestryContainerIndex = tapestryContainer.indexOfChild(subTapestryContainer);
        if (isRootView) {
            // Example: children [A, B, create, sub] give indices 2 and 3 on the root. After both
            // removals the list is [A, B]; sub is inserted at 2 and create at 3, giving [A, B,
            // sub, create].
            if (createTapestryIndex < subTapestryContainerIndex) {
                tapestryContainer.removeView(wall.getCreateTapestry());
                tapestryContainer.removeView(subTapestryContainer);
                tapestryContainer.addView(subTapestryContainer, createTapestryIndex);
                tapestryContainer.addView(wall.getCreateTapestry(), subTapestryContainerIndex);
            }
        } else {
            if (createTapestryIndex > subTapestryContainerIndex) {
                tapestryContainer.removeView(wall.getCreateTapestry());
                tapestryContainer.removeView(subTapestryContainer);
                tapestryContainer.addView(wall.getCreateTapestry(), subTapestryContainerIndex);
                tapestryContainer.addView(subTapestryContainer, createTapestryIndex);
            }
        }
        // Below the root, new sub-tapestries are added at the start of the container.
        subTapestryContainer.setAddToStart(!isRootView);

        // Set the sub-tapestries on a later pass of the wall's message queue
        wall.post(new Runnable() {
            @Override
            public void run() {
                // The sub-tapestries are set on a later pass of the wall's message queue, after
                // the adapter and view order changes above.
                subTapestryContainer.setSubTapestries(subTapestries);
            }
        });

        // Setup the action for the zoom to fill out the screen; we use this runnable either now
        // on the root tapestry, or set it to be called after the next layout pass
        final boolean isRootTapestry = isRootView;
        // Even when run right away, the animation itself is posted on the sub-tapestry container,
        // so it starts after the current pass. isRootTapestry is a final copy of isRootView so the
        // runnable can capture it.
        Runnable zoomInRunnable = new Runnable() {
            @Override
            public void run() {
                wall.getSubtapestryContainer().post(new Runnable() {
                    @Override
                    public void run() {
                        tapestryTransitionController.executePostTapestryAnimation(isRootTapestry, currentTapestry, breadcrumbData, showSpinner);
                    }
                });
            }
        };

        if(isRootView) {
           zoomInRunnable.run();
        } else {
            // If the title is scrolled off screen, the title and breadcrumbs stay hidden until the
            // zoom animation shows them.
            if(wall.isTitleViewOffScreen()){
                wall.getTapestryTitleView().setVisibility(View.INVISIBLE);
                breadcrumbLayout.setVisibility(View.INVISIBLE);
            }
            // Run the zoom-in once the cluster layout has completed its layout
            cl.setOnLayoutCompleteRunnable(zoomInRunnable);
        }

        // Hide the sub-tapestry views; we'll show them once the animation plays
        subTapestryContainer.setVisibility(View.INVISIBLE);

        // Outside the root tapestry, we hide the cluster layout -- it will be brought in later by the
        // zoom-in animation
        if(!isRootView) {
            // On the root the cluster layout stays visible; elsewhere
            // finishedLoadingMissingBookData or the transition controller makes it visible again.
            cl.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void bindTapestryMetadata(final HashMap<String, LauncherModel.TapestryMetadata> tapestryMetadata,
                                     final HashMap<String, ItemInfo> itemInfoCache) {
        // Metadata for guids not in the cache is skipped. The cast assumes the cached item for a
        // tapestry guid is a TapestryInfo.
        for(LauncherModel.TapestryMetadata metadata: tapestryMetadata.values()){
            TapestryInfo tapestry = (TapestryInfo)itemInfoCache.get(metadata.guid);
            if(tapestry != null) {
                tapestry.setStatus(metadata.status);
                tapestry.setItemCount(metadata.count);
                tapestry.setHeroItemInfo(metadata.heroItem);
                tapestry.setNumeralIndicatorCount(metadata.numeralIndicatorValue);
            }
        }
    }

    @Override
    public void updateClusterData(ArrayList<ItemInfo> topItems, ArrayList<ItemInfo> bottomItems) {
        ClusterLayout clusterLayout = getWall().getClusterLayout();
        ClusterAdapter clusterAdapter = clusterLayout.getAdapter();
        // The animation duration is set before setData, so the data change animates with it. The
        // adapter must already exist.
        BookSortingHelper.setupNextClusterAnimationDuration(clusterLayout);
        clusterAdapter.setData(topItems, bottomItems);
    }

    @Override
    public void restartAppWidgetHost() {
        mLauncher.restartAppWidgetHost();
    }

    @Override
    public void finishedLoadingMissingBookData(String loadedMissingBookDataTapestryGUID) {
        final Wall wall = mLauncher.getWall();
        final ClusterLayout clusterLayout = wall.getClusterLayout();
        ClusterAdapter clusterAdapter = clusterLayout.getAdapter();

        //only hide the activity indicator if we loaded for the current tapestry
        final String currentTapestryGUID = LauncherModel.getCurrentTapestryGuid();
        // The method returns early unless the load was for the current tapestry and the indicator
        // is still showing. Since the indicator is hidden below, a repeated call for the same load
        // does nothing.
        if (!(currentTapestryGUID.equals(loadedMissingBookDataTapestryGUID))
                || !(wall.getMainActivityIndicator().getVisibility() == View.VISIBLE)) {
            return;
        }

        wall.getMainActivityIndicator().setVisibility(View.GONE);

        // Filtering then sorting applies only to book-list tapestries; other tapestries are just
        // revealed.
        if (LauncherSettings.Favorites.isBookListTapestry(currentTapestryGUID)) {
            // apply book filtering
            BookFilteringHelper.filterBookCollection(clusterAdapter.getBookList(),
                    LauncherPrefs.getFilterType(mLauncher, wall.getCurrentTapestryGuid()));
            BookSortingHelper.sortAndLayoutBookCollection(mLauncher);
        }

        // The reveal and zoom-in are posted, so they run after the sort and layout requests above.
        clusterLayout.post(new Runnable() {
            @Override
            public void run() {
                clusterLayout.setVisibility(View.VISIBLE);
                mLauncher.getTapestryTransitionController().zoomInClusterLayoutItems();
            }
        });
    }


    /**
     * Gives binders an item's neighbours; the app bar binder uses them for margins and right-bar
     * visibility.
     */
    public interface IBindingContext {
        ItemInfo getPredecessor(ItemInfo item);
        ItemInfo getSuccessor(ItemInfo item);
    }

    public int getItemTotalWidth(ItemInfo itemInfo) {
        MiniBinder binder = findBinder(itemInfo);
        if (binder == null) {
            throw new UnsupportedOperationException("Can't calculate total width for item: " + itemInfo);
        }
        // This is the width including both side spacings, as computed by the binder for the item's
        // type.
        return binder.getTotalItemWidth(itemInfo);
    }

    /**
     * Views implementing this interface get unbind() from the default
     * MiniBinder.unbindViewForItem.
     */
    public interface UnbindableView {
        public void unbind();
    }

    /**
     * Each instance reads spacing, scale and frame size from resources in its constructor. Its
     * view type stays -1 until addBinder assigns one.
     */
    private abstract class MiniBinder {
        private int mViewType = -1;
        private int mItemSpacing;
        private float mScaleFactor;
        private int mFrameSize;

        public MiniBinder() {
            Resources res = mLauncher.getResources();
            mItemSpacing = res.getDimensionPixelSize(R.dimen.cluster_item_spacing);
            // The integer resource is a percentage, so a value of 80 becomes a scale factor of
            // 0.8.
            mScaleFactor = res.getInteger(R.integer.pinned_item_orientation_scale_percentile) / 100.0f;
            // The frame size is doubled so that it covers both opposite edges of the item.
            mFrameSize = res.getDimensionPixelSize(R.dimen.pinned_item_frame_size) * 2;
        }

        public final void setViewType(int viewType) {
            mViewType = viewType;
        }

        public final int getViewType() {
            return mViewType;
        }

        public View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse,
                                     IBindingContext bindingContext) {
            return reuseViewForItem(item, parentLayout, reuse);
        }

        /**
         * Returning null means "cannot reuse", so the caller creates a new view instead.
         */
        protected View reuseViewForItem(ItemInfo item, ViewGroup parentLayout, View reuse) {
            return null;
        }

        public View getViewForItem(ItemInfo item, ViewGroup parentLayout,
                                   IBindingContext bindingContext) {
            return getViewForItem(item, parentLayout);
        }

        protected abstract View getViewForItem(ItemInfo item, ViewGroup parentLayout);

        protected int getLeftMargin(ItemInfo item, IBindingContext bindingContext) {
            return mItemSpacing;
        }

        protected int getRightMargin(ItemInfo item, IBindingContext bindingContext) {
            return mItemSpacing;
        }

        /**
         * The base refresh reapplies margins and size only; the view's content is not rebound.
         */
        public void refreshViewForItem(ItemInfo item, View itemView, IBindingContext bindingContext) {
            // first pass just support rewriting layout params, this may not
            // cover all cases, but figure it's most likely to help.
            setLayoutParams(itemView, item, bindingContext);
        }

        public int getTotalItemWidth(ItemInfo item) {
            int width = item.spanX;
            if (width > 0) {
                // Only the part inside the frame is scaled, then the frame and base spacing on
                // both sides are added. With spanX 300, frame 20, scale 0.8 and spacing 8:
                // (300-20)*0.8+20 = 244, and 244+16 = 260. A non-positive span gives 0.
                width = (int)((item.spanX - mFrameSize) * mScaleFactor + mFrameSize);
                width += mItemSpacing * 2;
            } else {
                width = 0;
            }
            return width;
        }

        /**
         * New views get fresh MarginLayoutParams, while existing params keep their type and have
         * only their margins updated. Size is configured in both cases, then the params are
         * reassigned so the view picks up the change.
         */
        public void setLayoutParams(View itemView, ItemInfo item, IBindingContext bindingContext) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (params == null) {
                params = makeLayoutParams(item, bindingContext);
            } else {
                updateLayoutParams(item, params, bindingContext);
            }
            configureLayoutParams(params, item);

            itemView.setLayoutParams(params);
        }

        private ViewGroup.LayoutParams makeLayoutParams(ItemInfo item, IBindingContext bindingContext) {
            ViewGroup.MarginLayoutParams rv = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rv.leftMargin = getLeftMargin(item, bindingContext);
            rv.rightMargin = getRightMargin(item, bindingContext);
            return rv;
        }

        private void updateLayoutParams(ItemInfo item, ViewGroup.LayoutParams params, IBindingContext bindingContext) {
            // Params that are not MarginLayoutParams keep their old margins; only their size is
            // updated.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)params;
                mlp.leftMargin = getLeftMargin(item, bindingContext);
                mlp.rightMargin = getRightMargin(item, bindingContext);
            }
        }

        /**
         * Positive spans are scaled inside the frame: spanY 400 with frame 20 and scale 0.8 gives
         * (400-20)*0.8+20 = 324. Zero or negative spans, such as the WRAP_CONTENT and MATCH_PARENT
         * constants, pass through unchanged.
         */
        protected void configureLayoutParams(ViewGroup.LayoutParams param, ItemInfo item) {
            param.width = item.spanX;
            param.height = item.spanY;

            if (param.width > 0) {
                param.width = (int) ((item.spanX - mFrameSize) * mScaleFactor + mFrameSize);
            }
            if (param.height > 0) {
                param.height = (int) ((item.spanY - mFrameSize) * mScaleFactor + mFrameSize);
            }
        }

        /**
         * This is the default cleanup; views that do not implement UnbindableView need none.
         */
        public void unbindViewForItem(View view, ItemInfo item) {
            if(view instanceof UnbindableView)
                ((UnbindableView)view).unbind();
        }

    }
}
