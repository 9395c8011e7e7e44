/*
 * Builds the just-in-time hint model: a set of events, each holding on-screen messages positioned
 * for both orientations, gathered into a map and handed to a new JITController. createJITModel
 * first measures the display in its current orientation and derives the other orientation by
 * swapping width and height. It then computes anchor points from both sizes, builds the messages
 * and events, and keys each event by its getKey() value. isOurs later asks the controller kept by
 * LauncherApplication whether it handles a given event key, so that controller must already exist
 * when isOurs is called.
 */
package com.garridex.launcher.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.android.launcher2.LauncherApplication;
import com.garridex.jit.JITController;
import com.garridex.jit.JITEvent;
import com.garridex.jit.JITMessage;
import com.garridex.launcher.R;
import com.garridex.util.Utils;

import java.util.HashMap;

/**
 * The Class JITHelper
 * 
 * A helper class for JIT.
 */
public class JITHelper {

	// --------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------

	public static final String INSIDE_TAPESTRY_EVENT = "INSIDE_TAPESTRY_EVENT";
	/**
	 * Public event keys that callers can pass to isOurs; the message keys below stay private
	 * because only createJITModel builds messages.
	 */
	public static final String INSIDE_LIBRARY_EVENT = "INSIDE_LIBRARY_EVENT";
    public static final String HOMEDASH_EVENT = "HOMEDASH_EVENT";
	public static final String TAPESTRY_EVENT = "TAPESTRY_EVENT";
	public static final String STANDROID_EVENT = "STANDROID_EVENT";

	private static final String INSIDE_TAPESTRY_MESSAGE = "TAPESTRY_MESSAGE";
	private static final String INSIDE_LIBRARY_MESSAGE = "LIBRARY_MESSAGE";
    private static final String HOMEDASH_WELCOME_MESSAGE = "HOMEDASH_WELCOME_MESSAGE";
    private static final String HOMEDASH_TAPESTRY_MESSAGE = "HOMEDASH_TAPESTRY_MESSAGE";
    private static final String HOMEDASH_FAVORITE_APPS_WIDGETS_MESSAGE = "HOMEDASH_FAVORITE_APPS_WIDGETS_MESSAGE";
	private static final String TAPESTRY_WELCOME_MESSAGE = "TAPESTRY_WELCOME_MESSAGE";
	private static final String STANDROID_WELCOME_MESSAGE = "STANDROID_MESSAGE";

	// --------------------------------------------------------------------------
	// Public Methods 
	// --------------------------------------------------------------------------

	/**
	 * Creates the JIT controller holding the JIT messages and events,
	 * positioned for both screen orientations
	 * 
	 * @param context - the application context
	 * @return the jit controller
	 */
	public static JITController createJITModel(Context context) 
	{
		// Several messages pick a smaller numeric argument when demo mode is on, for example 1
		// instead of 10 for the home dashboard greeting.
		final boolean isDemoMode = 
				Utils.isInDemoMode(context.getContentResolver());
		
		// The measured size follows the current orientation, so it is treated as portrait at first
		// and corrected below.
		int[] portraitScreenDimension = getScreenDimensions(context);
		int[] landscapeScreenDimension = portraitScreenDimension;
		
		// Only one orientation can be measured, so the other is derived by swapping: a 1280x800
		// landscape reading gives portrait {800, 1280}. A new array is built each time, so the
		// measured array is never changed.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			portraitScreenDimension = 
					new int[]{landscapeScreenDimension[1], landscapeScreenDimension[0]};
		} else {
			landscapeScreenDimension = 
					new int[]{portraitScreenDimension[1], portraitScreenDimension[0]};			
		}
	
		final HashMap<String, JITEvent> mapJitObjects = new HashMap<String, JITEvent>();

		JITEvent jitEvent = null;
		JITMessage jitMessage = null;
		JITMessage homedashMessage;
		JITMessage homedashTapestryMessage;
		JITMessage homedashFavoriteAppsWidgetMessage;
		
		// Anchor points as {x, y} pixels, computed separately for each orientation: with landscape
		// 1280x800 the center is {640, 400}, the left edge {0, 400} and the top right corner
		// {1280, 0}.
		int[] centerLandscape = new int[] 
				{landscapeScreenDimension[0]/2, landscapeScreenDimension[1]/2};

		int[] leftLandscape = new int[] 
				{0, landscapeScreenDimension[1]/2};
		int[] leftPortrait = new int[] 
				{0, portraitScreenDimension[1]/2};

		int[] rightLandscape = new int[] 
				{landscapeScreenDimension[0], landscapeScreenDimension[1]/2};
		int[] rightPortrait = new int[] 
				{portraitScreenDimension[0], portraitScreenDimension[1]/2};

		int[] topRightLandscape = new int[] 
				{landscapeScreenDimension[0], 0};
		int[] topRightPortrait = new int[] 
				{portraitScreenDimension[0], 0};

        //Homedash Greeting Event
        homedashMessage = new JITMessage(HOMEDASH_WELCOME_MESSAGE,
                R.string.jit_homedash_welcome_toast_message,
                "JITHomeDashboardMsg",
                isDemoMode ? 1 : 10,
                centerLandscape, topRightPortrait,
                2, 2, 0, 4, true);
        
        //Homedash Tapestry Event
        homedashTapestryMessage = new JITMessage(HOMEDASH_TAPESTRY_MESSAGE,
        		R.string.jit_homedash_tapestries_toast_message,
        		"JITHomeDashboardTapestryMsg",
                isDemoMode ? 2 : 20,
        		rightLandscape, rightPortrait,
        		2, 3); 
        
        //Favorite Apps Widgets Event
        homedashFavoriteAppsWidgetMessage = new JITMessage(HOMEDASH_FAVORITE_APPS_WIDGETS_MESSAGE,
                R.string.jit_homedash_favorite_apps_widgets_toast_message,
                "JITHomeStandroidMsg",
                isDemoMode ? 4 : 30,
                leftLandscape, leftPortrait,
                2, 1); 

		// The three home dashboard messages are kept in their own variables because the Standroid
		// and Tapestry events below reuse the same instances in their second arrays.
		jitEvent = new JITEvent(HOMEDASH_EVENT,
                new JITMessage[] { homedashMessage, homedashTapestryMessage, homedashFavoriteAppsWidgetMessage },
				new JITMessage[] {});
		// Events are keyed by getKey(), so an event with a duplicate key would replace the earlier
		// one in the map.
		mapJitObjects.put(jitEvent.getKey(), jitEvent);

		// -------------------------------------------------------------------

        //Standroid Event
		jitMessage = new JITMessage(STANDROID_WELCOME_MESSAGE,
				R.string.jit_standroid_toast_message,
				"JITStandroidMsg",
				isDemoMode ? 0 : 20,
				centerLandscape, topRightPortrait,
				2, 2, 0, 4, true);

		// This event shares the favorite apps and widgets message object with the home dashboard
		// event instead of creating a copy.
		jitEvent = new JITEvent(STANDROID_EVENT,
				new JITMessage[] {jitMessage},
                new JITMessage[] {homedashFavoriteAppsWidgetMessage});
		mapJitObjects.put(jitEvent.getKey(), jitEvent);

		// -------------------------------------------------------------------
		
		//Tapestry Event
		jitMessage = new JITMessage(TAPESTRY_WELCOME_MESSAGE,
				R.string.jit_tapestry_welcome_toast_message,
				"JITTapestryMsg",
				0,
				centerLandscape, topRightPortrait,
				2, 2, 0, 4, true);
        jitEvent = new JITEvent(TAPESTRY_EVENT,
                new JITMessage[] {jitMessage},
                new JITMessage[] {homedashTapestryMessage});
		mapJitObjects.put(jitEvent.getKey(), jitEvent);
		// -------------------------------------------------------------------

		//Inside Tapestry Event
		jitMessage = new JITMessage(INSIDE_TAPESTRY_MESSAGE,
				R.string.jit_inside_tapestry_into_toast_message,
				"",
				isDemoMode ? 0 : 10,
				topRightLandscape, topRightPortrait,
				2, 2, 0, 0, true);
		jitEvent = new JITEvent(INSIDE_TAPESTRY_EVENT,
				new JITMessage[] {jitMessage},
				new JITMessage[] {});
		mapJitObjects.put(jitEvent.getKey(), jitEvent);

		// -------------------------------------------------------------------

		//Inside Library Event
		jitMessage = new JITMessage(INSIDE_LIBRARY_MESSAGE,
				R.string.jit_inside_library,
				"JITLibraryMsg",
				0,
				topRightLandscape, topRightPortrait,
				2, 2, 0, 0, true);
		jitEvent = new JITEvent(INSIDE_LIBRARY_EVENT,
				new JITMessage[] {jitMessage},
				new JITMessage[] {});
		mapJitObjects.put(jitEvent.getKey(), jitEvent);

        // The controller receives the context together with the complete map, so every event must
        // be added before this call.
        return new JITController(context, mapJitObjects);
	}

	/**
	 * Returns {width, height} in pixels for the default display in its current orientation;
	 * createJITModel relies on this order.
	 */
	private static int[] getScreenDimensions(Context context) {
		final WindowManager windowManager = 
				(WindowManager)context.getSystemService(
						Context.WINDOW_SERVICE);
		Display screenDisplay = windowManager.getDefaultDisplay();
		Point dimension = new Point();
		screenDisplay.getSize(dimension);
		return new int[]{dimension.x, dimension.y};
	}
	
	public static boolean isOurs(String theJitEventKey)
	{
		// Delegates to the application-wide controller; this only covers events that were placed
		// in the map by createJITModel.
		return LauncherApplication.getJITController().handlesEvent(theJitEventKey);
	}
}
