/*
 * Base frame drawn around a launcher item while it is being resized. It sizes its padding and
 * touch targets from screen density, then adds either four edge handles or one centered status
 * icon depending on the resize mode, and hands the final commit to an OnResizeListener. Subclasses
 * supply hit testing, delta visualization, touch-up and snapping, and the public two-argument
 * visualizeResizeForDelta forwards to theirs with onDismiss false. The constructor casts its
 * context to Launcher, so it must be built with that activity. The handle fields stay null until
 * initHandles runs.
 */
package com.garridex.launcher.resize;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.launcher2.DragLayer;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;

public abstract class AbstractResizeFrame extends FrameLayout {

	protected Launcher mLauncher;
	protected OnResizeListener mResizeListener;
	protected DragLayer mDragLayer;

	protected int mTopTouchRegionAdjustment = 0;
	protected int mBottomTouchRegionAdjustment = 0;

	protected int mDeltaX;
	protected int mDeltaY;
	
    final int SNAP_DURATION = 150; 
    
    final int BACKGROUND_PADDING = 24;
    final float DIMMED_HANDLE_ALPHA = 0f;
    final float RESIZE_THRESHOLD = 0.66f;
    
    final int TOUCH_TARGET_INCREASE_FACTOR = 3;
    
    protected int mBackgroundPadding;
    protected int mTouchTargetWidth;

    protected int mResizeMode;

    /**
     * These are levels of resize_status_level_list; initHandles picks one from resizeMode and
     * never selects FULL_RESIZE_STATE.
     */
    protected static final int FULL_RESIZE_STATE = 0;
    protected static final int HORIZONTAL_RESIZE_STATE = 1;
    protected static final int VERTICAL_RESIZE_STATE = 2;
    protected static final int BOTH_RESIZE_STATE = 3;
	protected boolean mTopBorderActive;
	protected boolean mLeftBorderActive;
	protected boolean mRightBorderActive;
	protected boolean mBottomBorderActive;

    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;

	protected ImageView mLeftHandle;
    protected ImageView mRightHandle;
    protected ImageView mTopHandle;
    protected ImageView mBottomHandle;
    protected ImageView mResizeStatus;

    public AbstractResizeFrame(Context context, DragLayer dragLayer,
            OnResizeListener listener) {
        super(context);
        mLauncher = (Launcher) context;
        mResizeListener = listener;
        mDragLayer = dragLayer;
        setBackgroundResource(R.drawable.widget_resize_frame_holo);
        // Must follow setBackgroundResource, which applies the drawable's own padding; clearing it
        // keeps the handles flush with the frame edges.
        setPadding(0, 0, 0, 0);

        float density = mLauncher.getResources().getDisplayMetrics().density;
        
        // Density-scaled padding is rounded up; at density 1.5 it gives ceil(36.0) = 36 px, making
        // the touch target 3 × 36 = 108 px wide.
        mBackgroundPadding = (int) Math.ceil(BACKGROUND_PADDING * density);
        mTouchTargetWidth = TOUCH_TARGET_INCREASE_FACTOR * mBackgroundPadding;
    }
    
    // resizeMode: 12 resizes both ways, 4 only horizontally, 8 only vertically
    protected void initHandles(Context context, boolean visualizeHandles, int resizeMode) {
    	// All four handles are created in both modes, but they are only added to the frame when
    	// visualizeHandles is true.
    	mLeftHandle = new ImageView(context);
        mRightHandle = new ImageView(context);
        mTopHandle = new ImageView(context);
        mBottomHandle = new ImageView(context);

        if (visualizeHandles) {
            addHandleView(mLeftHandle, R.drawable.widget_resize_handle_left, Gravity.LEFT |
                    Gravity.CENTER_VERTICAL);
            addHandleView(mRightHandle, R.drawable.widget_resize_handle_right, Gravity.RIGHT |
                    Gravity.CENTER_VERTICAL);
            addHandleView(mTopHandle, R.drawable.widget_resize_handle_top, Gravity.TOP |
                    Gravity.CENTER_HORIZONTAL);
            addHandleView(mBottomHandle, R.drawable.widget_resize_handle_bottom, Gravity.BOTTOM |
                    Gravity.CENTER_HORIZONTAL);
            
            // Any mode other than 12, 4 or 8 keeps all four handles visible.
            if (resizeMode != 12) {
                if (resizeMode == 4) {
                    mTopHandle.setVisibility(View.GONE);
                    mBottomHandle.setVisibility(View.GONE);
                } else if (resizeMode == 8) {
                    mLeftHandle.setVisibility(View.GONE);
                    mRightHandle.setVisibility(View.GONE);
                }
            }
        } else {
            // Place the heads up indicator in the center.
            mResizeStatus = new ImageView(context);
            Drawable drawable = getResources().getDrawable(
                    R.drawable.resize_status_level_list);
            mResizeStatus.setImageDrawable(drawable);
            
            // Any mode other than 12 or 4, including unknown values, shows the vertical level.
            if (resizeMode == 12) {
            	drawable.setLevel(BOTH_RESIZE_STATE);
            }
            else if (resizeMode == 4) {
            	drawable.setLevel(HORIZONTAL_RESIZE_STATE);
            }
            else {
            	drawable.setLevel(VERTICAL_RESIZE_STATE);
            }
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            addView(mResizeStatus, lp);
        }
	}
    
    protected void addHandleView(ImageView imageView, int resourceId, int gravity) {
        imageView.setImageResource(resourceId);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, gravity);
        addView(imageView, layoutParams);
    }
    
    public void visualizeResizeForDelta(int deltaX, int deltaY) {
        visualizeResizeForDelta(deltaX, deltaY, false);
    }
    
    protected abstract void visualizeResizeForDelta(int deltaX, int deltaY, boolean onDismiss);

    public abstract boolean beginResizeIfPointInRegion(int x, int y);
    
    public abstract void onTouchUp();
    
    public abstract void snapToView(boolean dismissEntireWidget);
    
    /**
     * Layout is requested only when the listener reports that it relaid the item out; with no
     * listener, or when it declines, this returns false.
     */
    public boolean commitResize() {
        if (mResizeListener != null) {
            boolean reLayoutDone = mResizeListener.onResizeComplete();
            if (reLayoutDone) {
                requestLayout();
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a non-null listener, whereas commitResize tolerates a null one.
     */
    public boolean isReady() {
        // queries the resize listener if the resize value is updatable
        return mResizeListener.isResizeValueUpdatable();
    }
}
