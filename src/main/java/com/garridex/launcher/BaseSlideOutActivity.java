/*
 * Hands lifecycle, touch, configuration and result events to a SlideOutActivityDelegate, so
 * subclasses share its behaviour. The delegate is created in onCreate and prepared in
 * onPostCreate.
 */
package com.garridex.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

import com.garridex.readerlibrary.view.SlideOutActivityDelegate;

public class BaseSlideOutActivity extends Activity {

	private SlideOutActivityDelegate mDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDelegate = new SlideOutActivityDelegate(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This runs after the subclass's onCreate has finished, so whatever it set up exists
		// before the delegate's onCreate and then setupUI.
		mDelegate.onCreate();
		mDelegate.setupUI();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// If the delegate consumes the touch, the activity's normal dispatch never sees the event.
		if (mDelegate.dispatchTouchEvent(event)) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDelegate.onConfigurationChanged();
	}
	
	public void cascadeFinish() {
		mDelegate.cascadeFinish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mDelegate.onActivityResult(requestCode, resultCode, data);
	}
	
}
