/*
 * Detects the start of a two-finger pinch on launcher item views and hands it to a
 * BaseDragHandler. onTouch holds the ACTION_DOWN event of a gesture. When a later event reaching
 * this listener has more than one pointer while that down event is still held, it asks the drag
 * handler to begin resizing a view tagged with a resizable ItemInfo. On success it cancels the
 * pending long press and drops the stored down event, so the next resize needs a fresh down.
 * Events are never consumed, so the view's other touch handling still runs.
 */
package com.garridex.launcher.resize.gesture;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher2.ItemInfo;
import com.garridex.launcher.drag.BaseDragHandler;

/**
 * This is the pinch zoom OnTouchListener helper class for our OnTouchListeners of several view types.
 * 
 */
public class PinchZoomHandler implements View.OnTouchListener {
    private BaseDragHandler<? extends ViewGroup> mDragHandler;

    // Store the initial down event of the gesture
    private MotionEvent mDownOne;

    /**
     * Constructor setting up the PinchZoomHandler for use.
     * 
     * @param dragHandler A reference to the dragHandler of the workspace for resize functions
     */
    public PinchZoomHandler(BaseDragHandler<? extends ViewGroup> dragHandler) {
        mDragHandler = dragHandler;
    }

    /**
     * This is the onTouch listener class for pinch-zoom events. The first
     * down event is kept in mDownOne. Once more than one pointer is detected
     * on a resizable item, we start beginResizing.
     * 
     * @param v The view to begin resizing
     * @param event The motion event representing the pinch zoom triggered by the user.
     * 
     * @return false always, since we do not want to consume the touch event
     */
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // getAction() is compared whole, so only a plain ACTION_DOWN sets mDownOne. Moves and
        // pointer-down events fall to default and leave the held down event untouched.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mDownOne != null) {
                    mDownOne.recycle();
                }
                mDownOne = MotionEvent.obtain(event);
                break;
            default:
                break;
        }

        // A resize can start only if a down event has been seen since the last successful
        // beginResizing.
        if (event.getPointerCount() > 1 && mDownOne != null) {
            Object tag = v.getTag();
            if (tag instanceof ItemInfo) {
                ItemInfo info = (ItemInfo)tag;
                if (info.isResizable()) {
                    // If beginResizing returns false, mDownOne is kept, so later multi-pointer
                    // events of the same gesture try again.
                    if (mDragHandler.beginResizing(v, mDownOne, event)) {
                        // Cancel long press as it is unnecessary and might
                        // prolong display of long press selection menu
                        // unnecessarily
                        v.cancelLongPress();
                        // Reset values so we can proceed to second round of
                        // gesture checking
                        mDownOne.recycle();
                        mDownOne = null;
                    }
                }
            }
        }
        return false;
    }

}
