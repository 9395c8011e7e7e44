/*
 * Runnable base that carries a tapestry set beforehand, which a subclass's run() reads through
 * getTapestry.
 */
package com.garridex.launcher.helpers;

import com.garridex.launcher.item.TapestryInfo;

public abstract class TapestryCreateFinishRunnable implements Runnable {
	private TapestryInfo mTapestry;
	
	public void setTapestry(TapestryInfo tapestry) {
		mTapestry = tapestry;
	}
	
	public TapestryInfo getTapestry() {
		return mTapestry;
	}
	
}
