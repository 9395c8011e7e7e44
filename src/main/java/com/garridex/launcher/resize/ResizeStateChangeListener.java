package com.garridex.launcher.resize;

/**
 * This interfaces should be implemented in order to get notified of changes
 * in ResizeState.
 * 
 */
public interface ResizeStateChangeListener {
	
	/**
	 * Will be called when Resize Begins
	 */
	public void onResizeBegin();
	
	/**
	 * Will be called when Resizing Ends(Resize complete)
	 */
	public void onResizeEnd();
}
