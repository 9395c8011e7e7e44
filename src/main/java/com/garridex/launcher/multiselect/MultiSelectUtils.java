/*
 * Static helpers that draw and refresh the multi-select decoration on launcher views.
 * drawMultiSelectOverlay paints into a view's canvas: a border plus a check icon for selected
 * items, or a tint plus an add icon for unselected ones. redrawSelectableView(s) updates alpha,
 * enabled state and layer type when selection mode turns on or off, then triggers a redraw.
 * Bitmaps, paint and overlay color are loaded once into static fields shared by every caller, so
 * the Resources passed on later calls are not used.
 */
package com.garridex.launcher.multiselect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;

import com.android.launcher2.BubbleTextView;
import com.android.launcher2.LauncherAppWidgetHostView;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.tapestry.view.AppBarView;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

import java.util.Set;

public class MultiSelectUtils {

    /**
     * Implemented by views that react on their own to selection mode turning on or off;
     * redrawSelectableView calls it only when resetting properties.
     */
    public static interface SelectableStateView {

        void onSelectionStateChange(boolean active);

    }

    private static Bitmap sMultiSelectIcon;
    private static Bitmap sMultiSelectCheckedIcon;
    private static Paint sMultiSelectBorderPaint;
    /**
     * -1 means the color has not been loaded yet.
     */
    private static int sMultiSelectOverlayColor = -1;

    /**
     * Alpha for items that cannot be selected while selection mode is on; the exact comparison in
     * resetSelectionStateAlphaForView undoes only this dimming.
     */
    private static final float ALPHA_UNSELECTABLE = 0.1f;
    private static final float ALPHA_NORMAL = 1.0f;


    public static void drawMultiSelectOverlay(View view, Canvas canvas) {
        // Expects the view's context to be the Launcher activity; the cast fails otherwise.
        Launcher launcher = (Launcher) view.getContext();
        Resources res = launcher.getResources();
        MultiSelectManager manager = launcher.getMultiSelectManager();
        // Only clickable views are decorated, except app widget host views, which are decorated
        // either way.
        if (manager.isActive() && (view.isClickable() || view instanceof LauncherAppWidgetHostView)) {
            Bitmap bitmap = null;
            Object tag = view.getTag();
            boolean isSelected = false;
            // A tag that is not MultiSelectable still gets the unselected decoration; a
            // MultiSelectable that cannot be selected gets nothing.
            if (tag != null && tag instanceof MultiSelectable) {
                MultiSelectable selectable = (MultiSelectable) tag;
                if (!selectable.isSelectable()) {
                    return;
                }
                isSelected = manager.isItemSelected(selectable);
            }

            if (isSelected) {
                bitmap = getMultiSelectCheckedIcon(res);
                canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), getMultiSelectBorderPaint(res));
            } else if (!manager.isSingleSelectEnabled()) {
                bitmap = getMultiSelectIcon(res);
                canvas.save();
                // The clip keeps the fill inside the view, SRC_ATOP tints only pixels already
                // drawn so transparent areas stay clear, and restore removes the clip for later
                // drawing.
                canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
                canvas.drawColor(getMultiSelectOverlayColor(res), PorterDuff.Mode.SRC_ATOP);
                canvas.restore();
            }

            if (bitmap != null) {
                // The icon sits in the top-right corner: a 200 px wide view and a 48 px icon give
                // x=152, y=0.
                int x = view.getWidth() - bitmap.getWidth();
                canvas.drawBitmap(bitmap, x, 0, null);
            }
        }
    }

    public static int getMultiSelectOverlayColor(Resources res) {
        if (sMultiSelectOverlayColor == -1) {
            sMultiSelectOverlayColor = res.getColor(R.color.multiselect_state_overlay_color);
        }
        return sMultiSelectOverlayColor;
    }

    public static Paint getMultiSelectBorderPaint(Resources res) {
        if (sMultiSelectBorderPaint == null) {
            sMultiSelectBorderPaint = new Paint();
            sMultiSelectBorderPaint.setStyle(Paint.Style.STROKE);
            // The 5 px stroke is centered on the rect edges, so only about half of it lies inside
            // the view's bounds.
            sMultiSelectBorderPaint.setStrokeWidth(5);
            sMultiSelectBorderPaint.setColor(Color.parseColor("#00bee1"));
        }

        return sMultiSelectBorderPaint;
    }

    public static Bitmap getMultiSelectIcon(Resources res) {
        if (sMultiSelectIcon == null) {
            sMultiSelectIcon = BitmapFactory.decodeResource(res, R.drawable.select_multi_add_icon);
        }
        return sMultiSelectIcon;
    }

    public static Bitmap getMultiSelectCheckedIcon(Resources res) {
        if (sMultiSelectCheckedIcon == null) {
            sMultiSelectCheckedIcon = BitmapFactory.decodeResource(res, R.drawable.select_multi_check_icon);
        }
        return sMultiSelectCheckedIcon;
    }


    /**
     * Redraw selectable views, and optionally reset view properties (alpha, clickable, etc.)
     */
    public static void redrawSelectableViews(MultiSelectManager multiSelectManager, Set<View> viewsToSelect, boolean resetProperties) {
        for (View view : viewsToSelect) {
            redrawSelectableView(multiSelectManager, view, resetProperties);
        }
    }

    /**
     * Redraw selectable view, and optionally reset view properties (alpha, clickable, etc.)
     */
    public static void redrawSelectableView(MultiSelectManager multiSelectManager, View view, boolean resetProperties) {
        // Null views and app bar views are skipped entirely, with no property reset and no redraw.
        if (view != null && !shouldIgnoreRedrawingView(view)) {
            if (resetProperties) {
                // Properties are reset before the redraw so the overlay is drawn with the new
                // alpha and enabled state.
                resetSelectionStateAlphaForView(multiSelectManager.isActive(), view);
                if (view instanceof MultiSelectUtils.SelectableStateView) {
                    ((MultiSelectUtils.SelectableStateView) view).onSelectionStateChange(multiSelectManager.isActive());
                }
            }
            // BubbleTextView updates its overlay through its own method instead of a plain
            // invalidate.
            if (view instanceof BubbleTextView) {
                ((BubbleTextView) view).setMultiSelectOverlay();
            } else {
                view.invalidate();
            }
        }
    }

    /**
     * Determines if a given view should be ignored from drawing the multi select view.
     *
     * @return True if this view should not get the blue border and the add button, false otherwise.
     */
    private static boolean shouldIgnoreRedrawingView(View view) {
        return view instanceof AppBarView;
    }


    private static void resetSelectionStateAlphaForView(boolean isSelectionEnabled, View view) {
        if (!isSelectionEnabled) {
            //When selection mode is not enabled, reset all items to 100% alpha and enabled.
            if (view.getAlpha() == ALPHA_UNSELECTABLE) {
                view.setAlpha(ALPHA_NORMAL);
            }
            // Drops the hardware layer that was added while selection was active.
            view.setLayerType(View.LAYER_TYPE_NONE, null);
            view.setEnabled(true);
        } else {
            //For performance reason, set view layer type
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            //When selection mode is enabled, set selectable items to 100% and non-selectable items to 10% alpha.
            if (view.getTag() instanceof MultiSelectable) {
                MultiSelectable multiSelectable = (MultiSelectable) view.getTag();
                if (!multiSelectable.isSelectable()) {
                    view.setAlpha(ALPHA_UNSELECTABLE);
                    view.setEnabled(false);
                } else {
                    view.setAlpha(ALPHA_NORMAL);
                    view.setEnabled(true);
                }
            }
        }

    }
}
