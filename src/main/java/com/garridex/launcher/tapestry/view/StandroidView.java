/*
 * Builds a Standroid's grid from a list of items and keeps a guid-to-view map so views can be
 * looked up and removed later. Each view added to the CellLayout gets the pinch-zoom handler as
 * its touch listener and the drag handler as its long-click listener. The pinch-zoom handler is
 * built around that same drag handler. The drag handler is enabled only while the view is attached
 * to a window. onFinishInflate must have set up the grid before setContents is called, and
 * setContents must run before single adds, removals or lookups, because it creates the map.
 */
package com.garridex.launcher.tapestry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.android.launcher2.CellLayout;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.ShortcutAndWidgetContainer;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.drag.StandroidDragHandler;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.resize.gesture.PinchZoomHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * StandroidView is the highest-level view for a Standroid's contents,
 * holding the CellLayout for those contents.
 */
public class StandroidView extends FrameLayout {

    private static final String TAG = "StandroidView";

    private Launcher mLauncher;
    private CellLayout mContent;

    private StandroidDragHandler mDragHandler;
    private PinchZoomHandler mPinchZoomHandler;

    /**
     * Keyed by ItemInfo.guid and created only in setContents; before that, addContentViewForItem,
     * removeContentView and findViewByGuid find it null.
     */
    private HashMap<String, View> mViewMap;

    public StandroidView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public StandroidView(Context context, AttributeSet set, int style) {
        super(context, set, style);
        mLauncher = (Launcher) context;

        mDragHandler = new StandroidDragHandler(this);
        mPinchZoomHandler = new PinchZoomHandler(mDragHandler);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContent = (CellLayout) findViewById(R.id.standroid_grid);

        int cellCountX = getResources().getInteger(R.integer.standroid_cell_count_x);
        int cellCountY = getResources().getInteger(R.integer.standroid_cell_count_y);
        // The grid dimensions come from integer resources rather than from the layout XML.
        mContent.setGridSize(cellCountX, cellCountY);
    }

    public CellLayout getCellLayout() {
        return mContent;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDragHandler.enableHandler();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDragHandler.disableHandler();
    }

    /**
     * A scratch array reused across adds, so getCellSpanForItem fills it in place instead of
     * allocating on every item.
     */
    private int[] mTmpCellSpan;


    public void setContents(ArrayList<ItemInfo> items) {
        mViewMap = new HashMap<String, View>();
        // Clears existing children at the same time the map is replaced, so old views and old
        // guids never survive a rebind.
        mContent.removeAllViews();

        for (int i = 0; i < items.size(); i ++) {
            ItemInfo item = items.get(i);

            addContentViewForItem(item, null /* view */, false);
        }

    }

    public View addContentViewForItem(ItemInfo item, View view, boolean fromDrop) {
        if (view == null) {
            // When the caller has no view, the model binder builds one for the item against
            // mContent.
            view = mLauncher.getModelBinder().getViewForItem(item, mContent, null /* layoutParams*/, false /* rebind */);
        }

        // We give the view its size in the Layout by setting it as the LayoutParams.
        mTmpCellSpan = getCellSpanForItem(getContext(), item, mTmpCellSpan);
        CellLayout.LayoutParams lp =
            new CellLayout.LayoutParams(item.cellX, item.cellY,
                    mTmpCellSpan[0], mTmpCellSpan[1]);

        // An index of -1 appends the view; the child id is derived from the item's guid, and the
        // final argument asks the layout to mark the occupied cells.
        boolean result = mContent.addViewToCellLayout(view, -1, item.getIdFromGuid(), lp, true /* markCells */);
        // On failure the view is still returned, but it is not in the map and has no touch or
        // long-click listeners.
        if (!result) {
            Log.e(TAG, "Failed to add view to CellLayout for item: " + item);
        } else {
            mViewMap.put(item.guid, view);

            // Add the child preparation for pinch zoom
            view.setOnTouchListener(mPinchZoomHandler);

            // Long clicks on the view are handled by the drag handler
            view.setOnLongClickListener(mDragHandler);

            if (fromDrop){
                // Only views arriving from a drop get the layout's drop handling; views from
                // setContents skip it.
                mContent.onDropChild(view);
            }
        }
        return view;
    }

    public void removeContentView(View view) {
        mContent.removeView(view);

        // Relies on the view's tag being its ItemInfo; any other tag makes this cast throw
        // ClassCastException.
        ItemInfo item = (ItemInfo) view.getTag();
        mViewMap.remove(item.guid);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();

        // Propagate to children
        int count = getChildCount();
        // Only this frame's direct children are visited; each child handles its own descendants.
        for (int i = 0; i < count; i ++) {
            View child = getChildAt(i);
            child.cancelLongPress();
        }
    }

    /**
     * Every item defaults to a 1x1 span. Only app widgets (item type 4) are converted by
     * WidgetController from spanX and spanY. The returned array may be the one passed in, so
     * callers should use the return value.
     */
    public static int[] getCellSpanForItem(Context context, ItemInfo item, int[] cellSpan) {
        if (cellSpan == null) {
            cellSpan = new int[2];
        }

        cellSpan[0] = 1;
        cellSpan[1] = 1;

        if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET) {
            return WidgetController.getWidgetLayoutCells(context, item.spanX, item.spanY, cellSpan);
        } else {
            return cellSpan;
        }
    }

    /**
     * Works like getCellSpanForItem, but uses the widget's minimum spans, for example as resize
     * limits.
     */
    public static int[] getMinCellSpanForItem(Context context, ItemInfo item, int[] cellSpan) {
        if (cellSpan == null) {
            cellSpan = new int[2];
        }

        cellSpan[0] = 1;
        cellSpan[1] = 1;

        if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET) {
            return WidgetController.getWidgetLayoutCells(context, item.minSpanX, item.minSpanY, cellSpan);
        } else {
            return cellSpan;
        }
    }

    public List<View> getItemViews() {
        List<View> rv = new ArrayList<View>();
        // Lists the children of the shortcuts-and-widgets container, which holds the item views,
        // rather than the CellLayout's own children.
        for (int i = 0; i < mContent.getShortcutsAndWidgets().getChildCount(); i++) {
            View item = mContent.getShortcutsAndWidgets().getChildAt(i);

            rv.add(item);
        }
        return rv;
    }

    public void toggleSelectableState(boolean toSelectable) {
        MultiSelectManager manager = ((Launcher) getContext()).getMultiSelectManager();
        ShortcutAndWidgetContainer container = mContent.getShortcutsAndWidgets();
        // Adds or removes the item container as a multi-select listener, so only items in a
        // selectable Standroid respond to selection.
        if (toSelectable) {
            manager.addListener(container);
        } else {
            manager.removeListener(container);
        }
    }

    public View findViewByGuid(String guid) {
        return mViewMap.get(guid);
    }

    public StandroidDragHandler getStandroidDragHandler() {
        return mDragHandler;
    }
}
