/*
 * The all-apps view: a grid of the installed launchable apps sorted by title or, on the widgets
 * tab, of the installed app widgets sorted by label. A tap starts the app. A long press drags the
 * app (it lands as a shortcut) or the widget (it is bound where it lands) out onto the wall, which
 * is shown as the drag begins.
 */
package com.android.launcher2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.drag.DragHelper;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One GridView and one adapter serve both tabs: mContentType picks whether the adapter reads mApps
 * or mWidgets, so any change to that field or to either list must be followed by
 * notifyDataSetChanged before the grid can show it.
 */
public class AppsCustomizePagedView extends GridView implements DragSource,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "AppsCustomizePagedView";

    public enum ContentType {
        Applications, Widgets
    }

    private final Launcher mLauncher;
    private final PackageManager mPackageManager;
    private final ArrayList<ApplicationInfo> mApps = new ArrayList<ApplicationInfo>();
    private final ArrayList<AppWidgetProviderInfo> mWidgets = new ArrayList<AppWidgetProviderInfo>();
    private ContentType mContentType = ContentType.Applications;
    private final Collator mCollator = Collator.getInstance();

    /**
     * Titles are compared with the locale collator, and ties fall back to the component name, so
     * two apps with the same label always sort in the same order instead of swapping on each
     * re-sort.
     */
    private final Comparator<ApplicationInfo> mAppComparator = new Comparator<ApplicationInfo>() {
        public int compare(ApplicationInfo a, ApplicationInfo b) {
            int result = mCollator.compare(String.valueOf(a.title), String.valueOf(b.title));
            return result != 0 ? result : a.componentName.compareTo(b.componentName);
        }
    };

    /**
     * Positions index straight into whichever list mContentType selects, so the count and the
     * items always come from the same list.
     */
    private final BaseAdapter mAdapter = new BaseAdapter() {
        public int getCount() {
            return mContentType == ContentType.Applications ? mApps.size() : mWidgets.size();
        }

        public Object getItem(int position) {
            return mContentType == ContentType.Applications ? mApps.get(position) : mWidgets.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        // Two view types, one per ContentType, keep a recycled app view (a BubbleTextView) from
        // being handed to a widget row and the other way round; without this the cast in getView
        // could fail right after a tab switch.
        @Override
        public int getViewTypeCount() {
            return ContentType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position shares the current type, because the grid only ever lists one kind at
            // a time.
            return mContentType.ordinal();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (mContentType == ContentType.Applications) {
                BubbleTextView icon = (BubbleTextView) (convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.apps_customize_application, parent, false));
                icon.applyFromApplicationInfo(mApps.get(position));
                return icon;
            }
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.apps_customize_widget, parent, false);
            bindWidgetView(view, mWidgets.get(position));
            return view;
        }
    };

    /**
     * The context must be the Launcher activity, or the cast throws. Widgets load here at once,
     * while apps stay empty until setApps is called.
     */
    public AppsCustomizePagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLauncher = (Launcher) context;
        mPackageManager = context.getPackageManager();
        setAdapter(mAdapter);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        onPackagesUpdated();
    }

    public void setContentType(ContentType type) {
        mContentType = type;
        mAdapter.notifyDataSetChanged();
    }

    // ====== apps ======

    public void setApps(ArrayList<ApplicationInfo> apps) {
        // A full replacement that drops the previous contents, then sorts once.
        mApps.clear();
        mApps.addAll(apps);
        Collections.sort(mApps, mAppComparator);
        mAdapter.notifyDataSetChanged();
    }

    /** Adds the apps, replacing those with the same component. */
    public void addApps(ArrayList<ApplicationInfo> apps) {
        // removeComponent runs before each add so a component that is already listed is replaced
        // rather than duplicated; sorting happens once, after the whole batch.
        for (ApplicationInfo app : apps) {
            removeComponent(app);
            mApps.add(app);
        }
        Collections.sort(mApps, mAppComparator);
        mAdapter.notifyDataSetChanged();
    }

    /** The updated packages' apps are exactly these: those the update dropped go. */
    public void updateApps(ArrayList<ApplicationInfo> apps) {
        // Example: package p had activities A and B, and the update reports only A. removeApps
        // drops both A and B, addApps puts A back, so B is gone. Packages with no entry in apps
        // are left untouched, so an update that lists no apps removes nothing.
        ArrayList<String> packageNames = new ArrayList<String>();
        for (ApplicationInfo app : apps) {
            packageNames.add(app.componentName.getPackageName());
        }
        removeApps(packageNames);
        addApps(apps);
    }

    private void removeComponent(ApplicationInfo app) {
        // The loop runs backwards so that remove(i) only shifts entries that have already been
        // checked.
        for (int i = mApps.size() - 1; i >= 0; i--) {
            if (mApps.get(i).componentName.equals(app.componentName)) {
                mApps.remove(i);
            }
        }
    }

    /** Removes every app of the given packages. */
    public void removeApps(ArrayList<String> packageNames) {
        // A package name is matched against each app, so an app is removed when any of its
        // package's names appears in the list.
        for (int i = mApps.size() - 1; i >= 0; i--) {
            if (packageNames.contains(mApps.get(i).componentName.getPackageName())) {
                mApps.remove(i);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    // ====== widgets ======

    /** Reloads the installed widgets, since packages were added, changed or removed. */
    public void onPackagesUpdated() {
        // The whole list is reloaded from AppWidgetManager rather than patched, so it always
        // mirrors what is installed now.
        List<AppWidgetProviderInfo> providers = AppWidgetManager.getInstance(getContext()).getInstalledProviders();
        mWidgets.clear();
        mWidgets.addAll(providers);
        Collections.sort(mWidgets, new Comparator<AppWidgetProviderInfo>() {
            public int compare(AppWidgetProviderInfo a, AppWidgetProviderInfo b) {
                // Labels are loaded from the package manager on every comparison, not cached.
                return mCollator.compare(a.loadLabel(mPackageManager), b.loadLabel(mPackageManager));
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    private void bindWidgetView(View view, AppWidgetProviderInfo provider) {
        // Without a preview image the provider's icon is shown instead.
        Drawable preview = provider.loadPreviewImage(getContext(), 0);
        ((ImageView) view.findViewById(R.id.widget_preview))
                .setImageDrawable(preview != null ? preview : provider.loadIcon(getContext(), 0));
        ((TextView) view.findViewById(R.id.widget_name)).setText(provider.loadLabel(mPackageManager));
        // The dimensions text is rebuilt from the provider each time a row is bound.
        PendingAddWidgetInfo info = makePendingWidget(provider);
        int[] cells = WidgetController.getWidgetLayoutCells(getContext(), info.spanX, info.spanY, null);
        ((TextView) view.findViewById(R.id.widget_dims))
                .setText(getContext().getString(R.string.widget_dims_format, cells[0], cells[1]));
    }

    /** The item a widget drag carries, sized in density-independent pixels from the provider. */
    private PendingAddWidgetInfo makePendingWidget(AppWidgetProviderInfo provider) {
        // Example: at density 2.0, minWidth 250 gives spanX round(125.0) = 125. With
        // minResizeWidth 100, minSpanX is min(125, 50) = 50. With minResizeWidth 0, minSpanX
        // equals spanX. These values are then passed to getWidgetLayoutCells to get cell counts.
        float density = getResources().getDisplayMetrics().density;
        PendingAddWidgetInfo info = new PendingAddWidgetInfo(provider);
        info.title = provider.loadLabel(mPackageManager);
        info.spanX = Math.round(provider.minWidth / density);
        info.spanY = Math.round(provider.minHeight / density);
        info.minSpanX = provider.minResizeWidth > 0
                ? Math.min(info.spanX, Math.round(provider.minResizeWidth / density)) : info.spanX;
        info.minSpanY = provider.minResizeHeight > 0
                ? Math.min(info.spanY, Math.round(provider.minResizeHeight / density)) : info.spanY;
        return info;
    }

    // ====== touch ======

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a widget only shows a hint, because adding a widget needs a long press and a
        // drag.
        if (mContentType == ContentType.Widgets) {
            Toast.makeText(getContext(), R.string.long_press_widget_to_add, Toast.LENGTH_SHORT).show();
            return;
        }
        ApplicationInfo app = mApps.get(position);
        try {
            // Analytics are recorded only after startActivity returns. A missing or forbidden
            // activity is logged and reported with a toast instead of crashing the launcher.
            getContext().startActivity(app.intent);
            AnalyticsHelper.onAppDrawerAppOpened(getContext(), app.title);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "Unable to launch " + app.intent, e);
            Toast.makeText(getContext(), R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside touch mode the long press is not consumed and no drag starts.
        if (!view.isInTouchMode()) {
            return false;
        }
        if (mContentType == ContentType.Widgets) {
            // A widget row gets the pending item as its tag so the drag carries it. App rows are
            // already tagged with their ApplicationInfo in applyFromApplicationInfo.
            view.setTag(makePendingWidget(mWidgets.get(position)));
        }
        // The runnable passed to beginDragShared shows the wall.
        DragHelper.beginDragShared(mLauncher, view, this, new Runnable() {
            public void run() {
                mLauncher.showWall(true);
            }
        });
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    // ====== drag source ======

    @Override
    public boolean supportsFlingToDelete() {
        return false;
    }

    @Override
    public void onFlingToDeleteCompleted() {
        // Never reached: supportsFlingToDelete refuses flings from this view.
    }

    @Override
    public void saveOldPosition(DropTarget.DragObject d, ItemInfo info) {
        // An app dragged out of the list has no place in a layout to go back to.
    }

    @Override
    public void onDropCompleted(DropTarget target, DropTarget.DragObject d, boolean isFlingToDelete,
            boolean success) {
        // A drop on the wall stays on the wall; a refused or failed one goes back to the pane.
        if (success) {
            mLauncher.showWall(false);
        } else {
            // On a refused or failed drop the launcher leaves spring-loaded drag mode.
            mLauncher.exitSpringLoadedDragMode();
        }
    }
}
