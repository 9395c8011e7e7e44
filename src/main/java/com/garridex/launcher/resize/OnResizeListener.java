/*
 * Callbacks a resize frame uses to report updates, realign, snapping and completion to its
 * handler, plus the alpha values the handler applies.
 */
package com.garridex.launcher.resize;

/**
 * class for listeners on the resize frame.
 *
 */

public interface OnResizeListener {

	public static float ALPHA_OFFSET = 0.14f;
	public static float DRAG_VIEW_ALPHA = 0.84f;

	/**
	 * Will be called repeatedly on touch move while resizing the frame.
	 * @param width the new width
	 * @param height the new height
	 */
	public void onResizeUpdate(int width, int height);

	public void onResizeSnapToView();

	public boolean isResizeValueUpdatable();

	public boolean onResizeComplete();

	public void onResizeRealign();
}
