/*
 * A FrameLayout tile that draws the shared state overlay on top of its content and redraws
 * whenever its pressed state changes. fromXml inflates a layout and passes it to fromView, which
 * tags it with its PocketMoreInfo and makes the launcher its click listener.
 */
package com.garridex.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.item.PocketMoreInfo;
import com.garridex.launcher.pinning.view.PinnedViewUtils;

public class ViewMoreView extends FrameLayout {

    public ViewMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Forces a redraw so dispatchDraw repaints the state overlay for the new pressed state.
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        PinnedViewUtils.drawStateOverlay(this, canvas);
    }

    public static ViewMoreView fromXml(int layoutId, Launcher launcher, ViewGroup parent, PocketMoreInfo info) {
        ViewMoreView pocketView =
                (ViewMoreView) LayoutInflater.from(launcher).inflate(layoutId, parent, false);
        return fromView(pocketView, launcher, info);
    }
    
    /**
     * Returns null and leaves the view untouched when it is not a ViewMoreView.
     */
    public static ViewMoreView fromView(View view, Launcher launcher, PocketMoreInfo info) {
        ViewMoreView pocketView = null;
        if (view instanceof ViewMoreView) {
            pocketView = (ViewMoreView) view;
            pocketView.setTag(info);
            pocketView.setOnClickListener(launcher);
        }
        return pocketView;
    }
}
