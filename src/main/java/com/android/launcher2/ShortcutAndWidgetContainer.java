/*
 * The child of a CellLayout that holds its item views (shortcuts and widgets). Each view is sized
 * and placed over the cells of its CellLayout.LayoutParams, or over its temporary cells while a
 * reorder is previewed; a view just dropped tells the wallpaper where it landed. While the
 * standroid is selectable it follows multi-select mode and redraws the selection marks of its
 * items; the Wall, not this container, offers those items for select-all.
 */
package com.android.launcher2;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

import java.util.HashSet;

/**
 * Sizes and places item views from the geometry of the owning CellLayout: onMeasure measures each
 * visible child to exactly the rect that CellLayout.getChildRect gives for its params, minus
 * margins, and onLayout puts the child at that rect's corner plus margins. Layout uses the
 * measured sizes, so it depends on the measure pass that comes before it. mCellLayout supplies all
 * the cell geometry, and the two scratch fields are reused for every child. Multi-select callbacks
 * go to two helpers: changes to the whole selection or to the mode redraw every child, and changes
 * to one item redraw only the views tagged with that item.
 */
public class ShortcutAndWidgetContainer extends ViewGroup implements MultiSelectManager.OnMultiSelectListener {

    private final CellLayout mCellLayout;
    /**
     * Shared by onMeasure and onLayout and overwritten for each child, so it holds nothing between
     * calls.
     */
    private final Rect mTmpRect = new Rect();
    /**
     * Receives this container's screen position when a drop is reported to the wallpaper.
     */
    private final int[] mTmpXY = new int[2];

    public ShortcutAndWidgetContainer(Context context, CellLayout cellLayout) {
        super(context);
        mCellLayout = cellLayout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                mCellLayout.getChildRect(lp, mTmpRect);
                // Clamped at zero so margins wider than the cell rect give an empty view, not a
                // negative size: a rect 100 wide with margins 60 and 60 gives 0.
                int width = Math.max(0, mTmpRect.width() - lp.leftMargin - lp.rightMargin);
                int height = Math.max(0, mTmpRect.height() - lp.topMargin - lp.bottomMargin);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        // Takes the size the parent offered whatever its mode, so the children never change this
        // container's size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            mCellLayout.getChildRect(lp, mTmpRect);
            int left = mTmpRect.left + lp.leftMargin;
            int top = mTmpRect.top + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            // The flag is cleared before anything else, so a drop is reported once even if layout
            // runs again.
            if (lp.dropped) {
                lp.dropped = false;
                // A view without a window token cannot send the command; the drop then goes
                // unreported, because the flag is already cleared.
                if (getWindowToken() != null) {
                    getLocationOnScreen(mTmpXY);
                    // Sends the child's center in screen pixels: with the container at x 0, left
                    // 40 and width 80, x is 80.
                    WallpaperManager.getInstance(getContext()).sendWallpaperCommand(getWindowToken(),
                            WallpaperManager.COMMAND_DROP, mTmpXY[0] + left + child.getMeasuredWidth() / 2,
                            mTmpXY[1] + top + child.getMeasuredHeight() / 2, 0, null);
                }
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // onMeasure and onLayout cast every child's params, so other kinds are converted by
        // generateLayoutParams.
        return p instanceof CellLayout.LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new CellLayout.LayoutParams(p);
    }

    // ====== multi-select ======

    private MultiSelectManager getMultiSelectManager() {
        // The context must be the Launcher activity; any other context makes this cast throw.
        return ((Launcher) getContext()).getMultiSelectManager();
    }

    private void redrawAll(boolean isStateChange) {
        HashSet<View> views = new HashSet<View>();
        for (int i = 0; i < getChildCount(); i++) {
            views.add(getChildAt(i));
        }
        // isStateChange is true when multi-select begins or ends, and false for select-all and
        // deselect-all.
        MultiSelectUtils.redrawSelectableViews(getMultiSelectManager(), views, isStateChange);
    }

    private void redrawItem(MultiSelectable item) {
        for (int i = 0; i < getChildCount(); i++) {
            // Compares by identity, so the tag must be the same object; every child carrying it is
            // redrawn.
            if (getChildAt(i).getTag() == item) {
                MultiSelectUtils.redrawSelectableView(getMultiSelectManager(), getChildAt(i), false);
            }
        }
    }

    @Override
    public void onBeginMultiSelect() {
        redrawAll(true);
    }

    @Override
    public void onFinishMultiSelect() {
        redrawAll(true);
    }

    @Override
    public void onItemSelected(MultiSelectable item) {
        redrawItem(item);
    }

    @Override
    public void onAllItemsSelected() {
        redrawAll(false);
    }

    @Override
    public void onItemDeselected(MultiSelectable item) {
        redrawItem(item);
    }

    @Override
    public void onAllItemsDeselected() {
        redrawAll(false);
    }

    @Override
    public void appendSelectableItems(HashSet<MultiSelectable> items) {
        // The Wall offers the standroid's items, and only on the pages where they can be chosen.
    }
}
