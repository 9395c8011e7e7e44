/*
 * Builds the bitmaps and positions used while dragging: a copy of the view, a blurred outline
 * shadow in light holo blue, and the drag view's placement in the drag layer. beginDragShared
 * combines these to start a move drag from a view; the other helpers compute drop points and
 * centers and animate pending items into their final place. View-based bitmaps are padded by
 * DRAG_BITMAP_PADDING and drawn shifted by half of it, so the image sits centered in the bitmap.
 */
package com.garridex.launcher.drag;

import android.appwidget.AppWidgetHostView;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.android.launcher2.BubbleTextView;
import com.android.launcher2.DragController;
import com.android.launcher2.DragSource;
import com.android.launcher2.DragView;
import com.android.launcher2.DropTarget;
import com.android.launcher2.HolographicOutlineHelper;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.PendingAddItemInfo;
import com.android.launcher2.PendingAddWidgetInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.tapestry.view.AppBarView;

public class DragHelper {
    private static final String TAG = "DragHelper";
    /**
     * Total extra pixels added to the width and to the height; half goes on each side.
     */
    public static final int DRAG_BITMAP_PADDING = 2;
    /**
     * Shared scratch array reused by every beginDragShared call; its contents are valid only until
     * the next call.
     */
    private static final int[] sTempXY = new int[2];
    private static final HolographicOutlineHelper sOutlineHelper = new HolographicOutlineHelper();

    /**
     * This interface is defined for the purpose of isolating a view from the actual modification when
     * DragHelper draws the bitmap respecting the implemented method.
     */
    public interface DragDrawableView{
        void setTextVisible(boolean visible);
    }

    /**
     * Starts a move drag of the child's image, with the bitmap (larger by the padding) centered
     * over the view's scaled position in the drag layer.
     */
    public static void beginDragShared(Launcher launcher, View child, DragSource source, Runnable removeChildCallback) {
        Bitmap b = createDragBitmap(child);
        int bmpWidth = b.getWidth();
        int bmpHeight = b.getHeight();
        float scale = launcher.getDragLayer().getLocationInDragLayer(child, sTempXY);
        // Example: a view at x 100, width 80, scale 1 and a bitmap width of 82 give 100 - (82 -
        // 80) / 2 = 99, so the extra pixel on each side lines up around the view.
        int dragLayerX = Math.round(sTempXY[0] - (bmpWidth - scale * child.getWidth()) / 2);
        int dragLayerY = Math.round(sTempXY[1] - (bmpHeight - scale * child.getHeight()) / 2);

        if (child instanceof BubbleTextView) {
            BubbleTextView icon = (BubbleTextView) child;
            // Cleared after the drag bitmap is drawn but before the outline, so the pressed or
            // focused background is not traced into the outline.
            icon.clearPressedOrFocusedBackground();
        }
        Bitmap outline = createDragShadow(child, launcher.getResources());
        // The child's tag must be an ItemInfo, since it becomes the drag info.
        launcher.getDragController().startDrag(b, outline, dragLayerX, dragLayerY, source, (ItemInfo) child.getTag(), DragController.DRAG_ACTION_MOVE, scale, removeChildCallback);
        // The bitmap is recycled as soon as startDrag returns, so it must not be used again after
        // that.
        b.recycle();
    }

    /**
     * Copies the view into a padded ARGB bitmap, with text and app bars hidden while drawing.
     */
    public static Bitmap createDragBitmap(View v) {
        Canvas canvas = new Canvas();
        int padding = DRAG_BITMAP_PADDING;
        Bitmap b = Bitmap.createBitmap(v.getWidth() + padding, v.getHeight()
                + padding, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(b);

        drawDragView(v, canvas, padding, true);
        canvas.setBitmap(null);
        return b;
    }

    /**
     * Temporarily hides the view's text (and its app bars when hideBars is set), draws it, then
     * restores what it hid; the canvas state is saved and restored around the whole step.
     */
    private static void drawDragView(View v, Canvas destCanvas, int padding, boolean hideBars) {
        boolean textVisibilityChanged = false;
        boolean barVisibilityChanged = false;
        destCanvas.save();

        if (v instanceof DragDrawableView) {
            ((DragDrawableView) v).setTextVisible(false);
            textVisibilityChanged = true;
        }

        if(hideBars && (v instanceof AppBarView)){
            ((AppBarView)v).setBarsVisible(false);
            barVisibilityChanged = true;
        }
        // Subtracting the scroll offset draws the view's visible area at the origin; half the
        // padding (1 pixel with padding 2) then centers it in the bitmap.
        destCanvas.translate(-v.getScrollX() + padding / 2, -v.getScrollY() + padding / 2);

        v.draw(destCanvas);

        if(textVisibilityChanged){
            ((DragDrawableView) v).setTextVisible(true);
        }

        if(barVisibilityChanged){
            ((AppBarView)v).setBarsVisible(true);
        }

        destCanvas.restore();
    }

    /**
     * Returns the raw touch point and writes into recycle when one is given, so callers can avoid
     * allocating.
     */
    public static int[] getDragDropPoint(DropTarget.DragObject d, int[] recycle){
        int[] res = recycle == null ? new int[2] : recycle;
        res[0] = d.x;
        res[1] = d.y;
        return res;
    }

    /**
     * The drag view's top-left is the touch point minus the touch offset, and adding half the
     * measured size gives its center. Example: touch (500, 300), offset (40, 20) and size 100 by
     * 60 give left 460, top 280 and center (510, 310).
     */
    public static int[] getDragViewVisualCenter(DropTarget.DragObject d, int[] recycle) {
        int x = d.x;
        int y = d.y;

        int xOffset = d.xOffset;
        int yOffset = d.yOffset;

        DragView dragView = d.dragView;
        int previewCenterX = dragView.getMeasuredWidth() / 2;
        int previewCenterY = dragView.getMeasuredHeight() / 2;

        int[] res = recycle == null ? new int[2] : recycle;

        // The drag view's top-left point is (x - xOffset, y - yOffset)
        int left = x - xOffset;
        int top = y - yOffset;

        res[0] = left + previewCenterX;
        res[1] = top + previewCenterY;
        return res;
    }

    /**
     * Draws the view with its bars left visible, then turns the padded bitmap into a blurred
     * outline using the light holo blue color.
     */
    public static Bitmap createDragShadow(View v, Resources resources){
        int outlineColor = resources.getColor(android.R.color.holo_blue_light);
        Canvas canvas = new Canvas();
        int padding = DRAG_BITMAP_PADDING;
        Bitmap b = Bitmap.createBitmap(v.getWidth() + padding, v.getHeight() + padding, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(b);

        drawDragView(v, canvas, padding, false);
        sOutlineHelper.applyMediumExpensiveOutlineWithBlur(b, canvas, outlineColor, outlineColor, true);
        canvas.setBitmap(null);
        return b;
    }

    /**
     * Scales orig to fit a w by h bitmap with one pixel kept free on each side, keeps its aspect
     * ratio, centers it, then applies the blurred outline.
     */
    public static Bitmap createDragShadow(Bitmap orig, Resources resources, int w, int h, boolean clipAlpha) {
        int outlineColor = resources.getColor(android.R.color.holo_blue_light);
        final Canvas canvas = new Canvas();
        final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(b);

        Rect src = new Rect(0, 0, orig.getWidth(), orig.getHeight());
        // Example: a 200 by 100 orig drawn into 102 by 102 gives min(100/200, 100/100) = 0.5, so
        // the image is 100 by 50 at offset (1, 26).
        float scaleFactor = Math.min((float) (w - 2) / orig.getWidth(),
                (float) (h - 2) / orig.getHeight());
        int scaledWidth = (int) (orig.getWidth() * scaleFactor);
        int scaledHeight = (int) (orig.getHeight() * scaleFactor);
        Rect dst = new Rect(0, 0, scaledWidth, scaledHeight);

        // center the image
        dst.offset((w - scaledWidth) / 2, (h - scaledHeight) / 2);

        canvas.drawBitmap(orig, src, dst, null);
        sOutlineHelper.applyMediumExpensiveOutlineWithBlur(
                b, canvas, outlineColor, outlineColor, clipAlpha);
        canvas.setBitmap(null);

        return b;
    }

    /**
     * Fills a rectangle with the outline color inside a padded bitmap, then blurs it into a glow
     * of the same color.
     */
    public static Bitmap createTapestryDragShadow(int width, int height, Resources resources) {
        int padding = DRAG_BITMAP_PADDING;
        int outlineColor = resources.getColor(android.R.color.holo_blue_light);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(width + padding, height + padding, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        Paint p = new Paint();
        p.setColor(outlineColor);
        // The right and bottom edges are width-1 and height-1, so the fill stops short of the
        // padded bitmap's edge.
        Rect drawRect = new Rect(padding/2, padding/2, width-1, height-1);
        canvas.drawRect(drawRect, p);
        sOutlineHelper.applyMediumExpensiveOutlineWithBlur(
                bitmap, canvas, outlineColor, outlineColor, true);
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Uses the shadow view's rectangle in drag-layer coordinates as the animation target.
     */
    public static void animatePendingItemDrop(Launcher launcher, DragView dragView, View shadowView, PendingAddItemInfo info, int animationStyle, Runnable onAnimationCompleteRunnable) {
        Rect to = new Rect();
        launcher.getDragLayer().getViewRectRelativeToSelf(shadowView, to);
        animatePendingItemDrop(launcher, dragView, to, info, animationStyle, onAnimationCompleteRunnable);
    }

    /**
     * Animates the drag view from its current rectangle so that its center lands on the center of
     * to, over 500 ms, ending fully opaque.
     */
    public static void animatePendingItemDrop(Launcher launcher, DragView dragView,
                                              Rect to, PendingAddItemInfo info, int animationStyle,
                                              Runnable onAnimationCompleteRunnable) {
        Rect from = new Rect();
        launcher.getDragLayer().getViewRectRelativeToSelf(dragView, from);

        final int[] finalPos = new int[2];

        // our dragView's center and the view's center should overlap
        finalPos[0] = to.centerX() - from.width() / 2;
        finalPos[1] = to.centerY() - from.height() / 2;

        int duration = 500;
        float scaleX = 1f;
        float scaleY = 1f;
        float alphaPercentage = 0.8f;

        // If it's a pending widget, scale it to fit its final location
        if (info instanceof PendingAddWidgetInfo) {
            scaleX = (float) to.width() / from.width();
            scaleY = (float) to.height() / from.height();
            PendingAddWidgetInfo pendingWidgetInfo = (PendingAddWidgetInfo) info;
            AppWidgetHostView preboundView = pendingWidgetInfo.boundWidget;

            if (preboundView != null) {
                preboundView.setVisibility(View.VISIBLE);
                Bitmap crossFadeBitmap = createDragBitmap(preboundView);
                dragView.setCrossFadeBitmap(crossFadeBitmap);
                dragView.crossFade((int) (alphaPercentage * duration));
            } else {
                float scale = Math.min(scaleX, scaleY);
                scaleX = scaleY = scale;
            }
        }

        float finalAlpha = 1f;

        launcher.getDragLayer().animateViewIntoPosition(
                dragView, from.left, from.top,
                finalPos[0], finalPos[1],
                finalAlpha, 1f, 1f,
                scaleX, scaleY,
                onAnimationCompleteRunnable, animationStyle,
                duration, null);
    }

    /**
     * Makes a standalone DragView from a snapshot of the view, at scale 1 and sized to the whole
     * bitmap.
     */
    public static DragView buildDragView(View pinnedView, Launcher launcher) {
        Bitmap viewBitmap = DragHelper.createDragBitmap(pinnedView);
        DragView dragView = new DragView(launcher, viewBitmap, 0, 0, 0, 0, viewBitmap.getWidth(),
                viewBitmap.getHeight(), 1f);
        return dragView;
    }

    /**
     * Gives other code access to the same shared outline helper instance used here.
     */
    public static HolographicOutlineHelper getOutlineHelper(){
        return sOutlineHelper;
    }

}
