/*
 * A drag view for an app bar that also carries one plain child drag view for each item of the bar,
 * each drawn from a bitmap of that item. After the drop, animateChildren shows every child at its
 * start point and then animates it onto its final view in the drag layer.
 */
package com.garridex.launcher.drag.view;

import android.graphics.Bitmap;
import android.view.View;

import com.android.launcher2.DragLayer;
import com.android.launcher2.DragView;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.drag.DragHelper;
import com.garridex.launcher.tapestry.view.AppBarView;

import java.util.ArrayList;
import java.util.List;

public class AppBarDragView extends DragView {

    private List<DragView> mChildren = new ArrayList<DragView>();

    public AppBarDragView(AppBarView view, Launcher launcher, Bitmap bitmap, int registrationX,
            int registrationY, int left, int top, int w, int h,
            float initialScale) {
        super(launcher, bitmap, registrationX, registrationY, left, top, w, h, initialScale);

        buildChildren(launcher, view);
    }

    private void buildChildren(Launcher launcher, AppBarView appBarView) {
        List<View> views = appBarView.getItemViews();
        Bitmap bitmap;
        for (int i = 0, count = views.size(); i < count; i++) {
            bitmap = DragHelper.createDragBitmap(views.get(i));
            // Children use registration 0,0, full bitmap size and scale 1, so each starts as an
            // unscaled copy of its item.
            mChildren.add(new DragView(launcher, bitmap, 0, 0, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 1f));
        }
    }

    /**
     * finalViews and origins are read by the same index as the children and must hold at least as
     * many entries; the same completion Runnable is passed to every child's animation.
     */
    public void animateChildren(final DragLayer dragLayer, List<View> finalViews, List<int[]> origins, final Runnable onAnimationComplete) {
        int len = mChildren.size();
        for (int i = 0; i < len; i++) {
            final DragView dragView = mChildren.get(i);
            final View view = finalViews.get(i);
            int[] origin = origins.get(i);
            dragView.show(origin[0], origin[1], new Runnable() {
                @Override
                public void run() {
                    dragLayer.animateViewIntoPosition(dragView, view, onAnimationComplete);
                }
            });
        }
    }

}
