/*
 * Base of the activity feed's tile views. It holds the tile it shows (bind stores it and lets the
 * subclass fill its views), shades itself while pressed, and after drawing its children hands the
 * canvas to an optional DispatchDrawDecorator, e.g. for a selection overlay.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.ui.DispatchDrawDecorator;
import com.garridex.readerlibrary.util.CachingImageLoader;

public abstract class AbstractTileView extends FrameLayout {

    private FlowTile mModel;
    private DispatchDrawDecorator mDispatchDrawDecorator;

    public AbstractTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void bind(FlowTile tile, CachingImageLoader imageLoader) {
        mModel = tile;
        onBind(tile, imageLoader);
    }

    protected abstract void onBind(FlowTile tile, CachingImageLoader imageLoader);

    public FlowTile getModel() {
        return mModel;
    }

    public void setDispatchDrawDecorator(DispatchDrawDecorator decorator) {
        mDispatchDrawDecorator = decorator;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isPressed()) {
            canvas.drawColor(getResources().getColor(R.color.arl__flow_pressed_state_overlay_color));
        }
        if (mDispatchDrawDecorator != null) {
            mDispatchDrawDecorator.dispatchDraw(this, canvas);
        }
    }
}
