/*
 * Action bar holding the library's sync, sort, show, overflow and search buttons plus a floating
 * Pocket button. setButtonVisibility picks which buttons appear from the tapestry's guid, and
 * onClick routes each button to dialogs, search, sync or Pocket. A preference listener keeps the
 * show button's icon in step with the stored filter type. During a Pocket sync the bar registers
 * itself with PocketHelper and spins the sync button until onSyncFinished or onSyncFailed posts
 * the stop. Every constructor casts the context to Launcher.
 */
package com.garridex.launcher.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.Wall;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.BookFilteringHelper;
import com.garridex.launcher.helpers.BookSortingHelper;
import com.garridex.launcher.helpers.PocketHelper;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.analytics.LibraryAnalyticsHelper;
import com.garridex.readerlibrary.external.IntentContract;

public class TapestryActionBar extends LinearLayout implements
        View.OnClickListener, PocketHelper.SyncListener {

    private View mButtonSync;
    private View mButtonSort;
	private ImageButton mButtonShow;
    private View mButtonOverflow;
    private View mButtonSearch;
    private View mButtonPocket;

    private Launcher mLauncher;
    private Animation mButtonSyncAnimation;
    /**
     * Kept in a field so the registered listener stays referenced for as long as the bar exists.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsChangedListener;

    public TapestryActionBar(Context context) {
        super(context);
        setup((Launcher) context);
    }

    public TapestryActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup((Launcher) context);
    }

    public TapestryActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup((Launcher) context);
    }

    private void setup(final Launcher launcher) {
        mLauncher = launcher;
        mPrefsChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                // Reacts to any preference key. It re-reads the filter type for the wall's current
                // tapestry and updates the icon through the wall's action bar, not necessarily
                // this instance.
                final Wall wall = launcher.getWall();

        		BookFilteringHelper.TapestryBookListFilterType filterType = LauncherPrefs.getFilterType(launcher, wall.getCurrentTapestryGuid());
                wall.getTapestryActionBar().updateShowButtonViewState(filterType);
            }
        };
        LauncherPrefs.registerOnSharedPreferenceChangeListener(getContext(), mPrefsChangedListener);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation. Every id looked up here must be in the layout,
        // or setOnClickListener is called on null.
        mButtonSync = findViewById(R.id.library_sync_button);
        mButtonSync.setOnClickListener(this);

        mButtonSort = findViewById(R.id.library_sort_button);
        mButtonSort.setOnClickListener(this);

        mButtonShow = (ImageButton) findViewById(R.id.library_show_button);
        mButtonShow.setOnClickListener(this);

        mButtonOverflow = findViewById(R.id.library_overflow_button);
        mButtonOverflow.setOnClickListener(this);

        mButtonSearch = findViewById(R.id.library_search_button);
        mButtonSearch.setOnClickListener(this);

        mButtonPocket = findViewById(R.id.floating_pocket_button);
        mButtonPocket.setOnClickListener(this);

        // Loaded once and reused. startSyncAnimation resets it before each run.
        mButtonSyncAnimation = AnimationUtils.loadAnimation(mLauncher, R.anim.rotate_center);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.library_sync_button:
            // Ignores taps while a rotation is running. The animation counts as idle before its
            // first start and after it ends.
            if (!mButtonSyncAnimation.hasStarted() || mButtonSyncAnimation.hasEnded()) {
                if (LauncherSettings.Favorites.isPocketTapestry(mLauncher
                        .getCurrentTapestryGuid())) {
                    // If showInteractiveJIT returns true, this tap syncs nothing. Only a false
                    // result starts the spinner, the Pocket sync and the analytics event.
                    if (!PocketHelper.showInteractiveJIT(mLauncher, false)) {
                        startSyncAnimation();
                        PocketHelper.syncPocket(mLauncher);
                        AnalyticsHelper.onPocketManualSync(mLauncher);
                    }
                } else {
                    // Other tapestries start the library sync service instead and do not animate
                    // the button.
                    mLauncher.startService(IntentContract.createStartLibrarySyncServiceIntent(true, true));
                    LibraryAnalyticsHelper.onManualSyncInitiated(mLauncher, LauncherModel.getCurrentTapestryTitle(mLauncher));
                }
            }
            break;
        case R.id.floating_pocket_button:
            if (!PocketHelper.showInteractiveJIT(mLauncher, false)) {
                PocketHelper.launchPocketApp(mLauncher);
            }
            break;
        case R.id.library_sort_button:
            mLauncher.showDialog(Launcher.DIALOG_SORT);
            break;
        case R.id.library_show_button:
        	mLauncher.showDialog(Launcher.DIALOG_FILTER);
            break;
        case R.id.library_search_button:
            AnalyticsHelper.onSearchInitiated(mLauncher, LauncherModel.getCurrentTapestryTitle(mLauncher));
            mLauncher.getSearchContainer().showSearchBar();
            break;
        case R.id.library_overflow_button:
            mLauncher.getWall().showContextMenu(v);
            break;
        }
    }
    
    /**
     * Resets the shared animation so it replays from the start. It also disables clicks on the
     * sync button and registers this bar to hear when the Pocket sync ends.
     */
    private void startSyncAnimation() {
        mButtonSyncAnimation.reset();
        mButtonSync.startAnimation(mButtonSyncAnimation);
        mButtonSync.setClickable(false);
        PocketHelper.setSyncListener(this);
    }

    /**
     * Undoes startSyncAnimation. It also runs when the root tapestry hides the bar, even if
     * nothing was spinning.
     */
    private void stopSyncAnimation() {
        mButtonSync.setClickable(true);
        mButtonSync.clearAnimation();
        mButtonSyncAnimation.cancel();
    }

    /**
     * Fades alpha only; visibility is left to setButtonVisibility.
     */
    public void show() {
        animate().alpha(1f).start();
    }

    public void hide() {
        animate().alpha(0f).start();
    }

    /**
     * Three cases. Smart tapestries always show sync: Pocket shows only the Pocket button beside
     * it, and the others show sort, show, overflow and search by capability. Other non-root
     * tapestries show only overflow. The root tapestry hides the whole bar.
     */
    public void setButtonVisibility(TapestryInfo tapestry) {
        if (LauncherSettings.Favorites.isSmartTapestry(tapestry.guid)) {
            setVisibility(View.VISIBLE);
            mButtonSync.setVisibility(View.VISIBLE);

            if (LauncherSettings.Favorites.isPocketTapestry(tapestry.guid)) {
                mButtonSort.setVisibility(View.GONE);
                mButtonShow.setVisibility(View.GONE);
                mButtonOverflow.setVisibility(View.GONE);
                mButtonSearch.setVisibility(View.GONE);
                mButtonPocket.setVisibility(View.VISIBLE);
                // Resumes the spinner when the Pocket tapestry is shown while a sync is already
                // running.
                if (PocketHelper.isSyncing()) {
                    startSyncAnimation();
                }
            } else {
                mButtonSort
                        .setVisibility(BookSortingHelper.isSortableTapestry(tapestry) ? View.VISIBLE
                                : View.GONE);

                boolean isFilterable = BookFilteringHelper.isFilterableTapestry(tapestry);
				mButtonShow.setVisibility(isFilterable ? View.VISIBLE : View.GONE);
				// The icon is set here because the preference listener fires only on later
				// changes.
				if (isFilterable) {
					BookFilteringHelper.TapestryBookListFilterType filterType = LauncherPrefs.getFilterType(getContext(), tapestry.guid);
					updateShowButtonViewState(filterType);
				}

				// This special case hides overflow and search, while sort and show still follow
				// the checks above.
				if (LauncherSettings.Favorites.isKoboStacksTapestry(tapestry.guid)) {
                    mButtonOverflow.setVisibility(View.GONE);
                    mButtonSearch.setVisibility(View.GONE);
                } else {
                    mButtonOverflow.setVisibility(View.VISIBLE);
                    mButtonSearch.setVisibility(View.VISIBLE);
                }
                mButtonPocket.setVisibility(View.GONE);
                stopSyncAnimation();
            }
        } else if (!LauncherSettings.Favorites.isRootTapestry(tapestry.guid)) {
            setVisibility(View.VISIBLE);
            mButtonSort.setVisibility(View.GONE);
            mButtonShow.setVisibility(View.GONE);
            mButtonOverflow.setVisibility(View.VISIBLE);
            mButtonPocket.setVisibility(View.GONE);
            mButtonSync.setVisibility(View.GONE);
            mButtonSearch.setVisibility(View.GONE);
        } else {
            setVisibility(View.GONE);
            stopSyncAnimation();
        }
    }
    
    /**
     * Any filter other than BY_ALL gets the always-on icon; BY_ALL restores the normal icon.
     */
    private void updateShowButtonViewState(BookFilteringHelper.TapestryBookListFilterType filterType) {
        if (filterType != BookFilteringHelper.TapestryBookListFilterType.BY_ALL) {
            mButtonShow.setImageResource(R.drawable.library_bar_show_button_always_on);
        } else {
            mButtonShow.setImageResource(R.drawable.library_bar_show_button_normal);
        }
    }

    @Override
    public void onSyncFinished() {
        postStopSyncAnimation();
    }

    @Override
    public void onSyncFailed() {
        postStopSyncAnimation();
    }

    /**
     * Posting runs the stop on the UI thread through this view's message queue, whichever thread
     * delivers the sync callback.
     */
    private void postStopSyncAnimation() {
        post(new Runnable() {
            public void run() {
                stopSyncAnimation();
            }
        });
    }

}
