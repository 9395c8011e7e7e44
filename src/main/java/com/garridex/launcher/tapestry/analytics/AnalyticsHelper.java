/*
 * Turns launcher interactions with tapestries, pinned items, the app drawer, collections, search
 * and the Standroid screen into named analytics events, each sent with text attributes and, for
 * some events, numeric metrics. Two sending paths are used: older methods fill a String attribute
 * map and an Integer metric map and pass both to Analytics.trackGenericEvent, while newer ones
 * chain AnalyticsGenericEventBuilder calls that end in track(). Public wrappers read the current
 * tapestry's guid, title, nesting level and breadcrumb from LauncherModel's static state when they
 * are called, so they report whatever tapestry is current at that moment. The shared contentTypes
 * map turns integer item types into the type names sent with events. Small helpers derive the
 * layout-position and move-method strings that callers then pass into the pin-move overloads.
 */
package com.garridex.launcher.tapestry.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.Wall;
import com.garridex.et.Analytics;
import com.garridex.et.AnalyticsGenericEventBuilder;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.search.SearchResult;

import java.util.HashMap;

/**
 * This class helps us log analytics events for the launcher.
 * For each event, we send the event name, attributes and metrics
 * <p/>
 * Name - Name of the event in the "Action" field
 * Metrics - Numeric values to be recorded. Can be used for getting sum info.
 * For e.g., how many times the tapestry event happened in a day.
 * Attributes - Text values to be recorded for an event. these are used for
 * presenting specific information related to the event.
 * For e.g., how did the user open the tapestry - breadcrumb, tap, etc.
 */

public class AnalyticsHelper
{
	//Events to track analytics related to the user interacting with tapestries
	private static final String ON_TAPESTRY_CREATE = "TapestryCreation";
	private static final String ON_LAUNCH_PINNED_ITEM = "LaunchPinnedItem";
	private static final String ON_TAPESTRY_DELETE = "TapestryDeletion";
	private static final String ON_TAPESTRY_MOVE = "TapestryMove";
	private static final String ON_PIN_MOVE = "PinItemMove";
	private static final String ON_PIN_DELETE = "PinItemDeletion";
	private static final String ON_PIN_RESIZE = "PinItemResize";
	private static final String ON_APP_BAR_MERGE = "AppBarMerge";
	private static final String ON_TAPESTRY_OPEN = "TapestryOpen";
	private static final String ON_TAPESTRY_CLOSE = "TapestryClose";
	private static final String ON_TAPESTRY_RENAME = "TapestryRename";
	private static final String ON_TAPESTRY_PIN = "TapestryPin";
	private static final String ON_MANUAL_POCKET_SYNC = "ArticlesCollectionSync";
	private static final String ON_POCKET_APP_OPENED = "ArticlesCollectionLaunchPocket";

	//Values for creation method (used in onTapestryCreate)
	public static final String CREATION_METHOD_MENU = "menu";
	public static final String CREATION_METHOD_TAPCALLTOACTIONCOLUMN = "TapCallToActionColumn";
	public static final String CREATION_METHOD_DRAGCALLTOACTION = "DragCallTAction";
	public static final String CREATION_METHOD_MERGEITEMS = "MergeItems";

	//Values for layout position (used in onPinItemMove)
	public static final String LAYOUT_POSITION_TOP = "top";
	public static final String LAYOUT_POSITION_BOTTOM = "bottom";
	public static final String LAYOUT_POSITION_CENTER = "center";

	//Values for move method (used in onPinItemMove)
	public static final String MOVE_METHOD_DRAGANDOPENDROP = "DragAndOpenDrop";
	public static final String MOVE_METHOD_IMDROP = "ImmediateDrop";
	public static final String MOVE_METHOD_ADD_TO_COLLECTION_DIALOG = "AddToCollectionDialog";

	//Values for launch location (used in onLaunchPinnedItem)
	public static final String LAUNCHLOCATION_TAPESTRY = "Tapestry";
	public static final String LAUNCHLOCATION_COVERART = "CoverArt";

	//Events to track analytics related to the user interacting with the tapestry close
	public static final String CLOSE_TAPESTRY_BREADCRUMB = "Breadcrumb";
	public static final String CLOSE_TAPESTRY_BACK_BUTTON = "BackButton";
	public static final String CLOSE_TAPESTRY_END = "TapestryEnd";

	//Values for tapestry open (used in onTapestryOpen)
	public static final String TAPESTRY_OPEN_NORMAL = "Normal";
	public static final String TAPESTRY_OPEN_BREADCRUMB = "Breadcrumb";

	//Values for tapestry create (used in onTapestryCreate)
	public static final String TAPESTRY_CREATE_MENU = "Menu";
	public static final String TAPESTRY_CREATE_TAP_CALL_TO_ACTION = "TapCallToAction";
	public static final String TAPESTRY_CREATE_MERGEITEMS = "MergeItems";
	public static final String TAPESTRY_CREATE_DRAG_CALL_TO_ACTION = "DragCallToAction";

    //Events to track JIT actions
    public static final String JIT_EVENT_LIBRARY = "JITLibraryMsg";
    public static final String JIT_EVENT_STANDROID = "JITStandroidMsg";
    public static final String JIT_EVENT_TAPESTRY = "JITTapestryMsg";
    public static final String JIT_EVENT_HOME_STANDROID = "JITHomeStandroidMsg";
	public static final String JIT_EVENT_HOMEDASH = "JITHomeDashboardMsg";
	public static final String JIT_EVENT_HOMEDASH_TAPESTRY = "JITHomeDashboardTapestryMsg";
	public static final String JIT_EVENT_TAPESTRY_PINNING= "JITTapestryPinningMsg" ;

    //Events to track analytics related to the user interacting with collections views
	public static final String BOOKS_COLLECTION_SORT = "BooksCollectionSort";
	public static final String BOOKS_COLLECTION_FILTER = "CollectionFilterApplied";

	//Events to track app drawer events
	private static final String APPDRAWER_EVENT_APP_LAUNCHED = "APPDrawerAppLaunched";

	//Constants for content type
	public static final String TYPE_BOOK = "book";
	public static final String TYPE_MAGAZINE = "magazine";
	public static final String TYPE_STACK = "stack";
	public static final String TYPE_APP = "app";
	public static final String TYPE_QUOTE = "quote";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_ALBUM = "album";
	public static final String TYPE_MAG_SUB = "magazine subscription";
	public static final String TYPE_SONG = "song";
	public static final String TYPE_WIDGET = "widget";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_TEXT = "txt";
	public static final String TYPE_WEBSITE = "website";

	//Constants for rename location (used in onTapestryRename)
	public static final String RENAME_IN_TAPESTRY = "InTapestry";
	public static final String RENAME_NORMAL = "TapestryContainer";

	/**
	 * Event names for actions on the Standroid screen; they are private, so they are only sent
	 * through the onStandroid* methods below.
	 */
	private final static String STANDROID_EVENT_ITEM_ADDED = "StandroidItemAdded";
	private final static String STANDROID_EVENT_APP_LAUNCHED = "StandroidAppLaunched";
	private final static String STANDROID_EVENT_ITEM_DELETED = "StandroidItemDeleted";
	private final static String STANDROID_EVENT_WIDGET_RESIZED = "StandroidWidgetResized";
	private final static String STANDROID_ORIENTATION_CHANGED = "StandroidOrientation";

	/**
	 * Values callers can pass as the Source attribute of onTapestryPin; that method accepts any
	 * string and does not check against these.
	 */
	public static final String SOURCE_SHARE_BUTTON = "share";
	public static final String SOURCE_PIN_BUTTON = "pin button";
	public static final String SOURCE_APP_NAME = "App Name";

	/**
	 * Only two orientation labels exist, so onOrientationChanged folds every non-portrait value
	 * into Landscape.
	 */
	private static final String ORIENTATION_PORTRAIT = "Portrait";
	private static final String ORIENTATION_LANDSCAPE = "Landscape";

	/**
	 * Event names for the search flow; onSearchResultSelected chooses among the three
	 * selected-result names.
	 */
	private static final String SEARCH_INITIATED = "SearchInitiated";
	private static final String SEARCH_RESULT_LOCAL_SELECTED = "LocalSearchResultSelected";
	private static final String SEARCH_RESULT_STORE_SELECTED = "StoreSearchResultSelected";
	private static final String SEARCH_RESULT_RECENT_SELECTED = "RecentSearchResultSelected";
	private static final String SEARCH_STORE_ACCESSED = "StoreAccessed";

	//Maps item types to the content type names sent with events
    private static HashMap<Integer, String> contentTypes = new HashMap<Integer, String>()
	{
		{
			// Keys are the integer item types passed as typeOfContent or read from
			// ItemInfo.itemType. A key not listed here makes contentTypes.get return null, so that
			// Type or TypeOfContent attribute is sent as null. TYPE_STACK, TYPE_QUOTE,
			// TYPE_MAG_SUB and TYPE_WEBSITE have no key, so no lookup ever produces them.
			put(LauncherSettings.Favorites.ITEM_TYPE_BOOK, TYPE_BOOK);
			put(LauncherSettings.Favorites.ITEM_TYPE_ALBUM, TYPE_ALBUM);
			put(LauncherSettings.Favorites.ITEM_TYPE_SONG, TYPE_SONG);
			put(LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET, TYPE_WIDGET);
			put(LauncherSettings.Favorites.ITEM_TYPE_APPLICATION, TYPE_APP);
			put(LauncherSettings.Favorites.ITEM_TYPE_IMAGE, TYPE_IMAGE);
			put(LauncherSettings.Favorites.ITEM_TYPE_MOVIE, TYPE_VIDEO);
			put(LauncherSettings.Favorites.ITEM_TYPE_KOBO_TEXT, TYPE_TEXT);
			put(LauncherSettings.Favorites.ITEM_TYPE_MAGAZINE, TYPE_MAGAZINE);
		}
	};

	/**
	 * Analytics support for tracking tapestry open and close events
	 */

	private static void onTapestryOpen(Context cx, String tapestryID, String tapestryName, int tapestryLevel,
			int numberOfPinnedItems, int numberOfSubTapestries, String openMethod)
	{
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();
		metrics.put("TapestryLevel", tapestryLevel);
		metrics.put("NumberOfPinnedItems", numberOfPinnedItems);
		metrics.put("NumberOfSubTapestries", numberOfSubTapestries);

		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("TapestryName", tapestryName);
		attributes.put("TapestryID", tapestryID);
		// The open time is epoch milliseconds from System.currentTimeMillis, turned into text
		// because the attribute map only holds strings.
		attributes.put("TimeOpen", String.valueOf(System.currentTimeMillis()));
		attributes.put("OpenMethod", openMethod);

		Analytics.trackGenericEvent(cx, ON_TAPESTRY_OPEN, attributes, metrics);
	}

	public static void onTapestryOpenNormal(Launcher mLauncher,
			TapestryInfo mOpeningTapestry, Wall wall)
	{
		// Depth comes from LauncherModel's static current level, the pinned-item count from the
		// wall's cluster layout, and the sub-tapestry count from the child count of its
		// subtapestry container. All of these are read when this runs, so the event reports
		// whatever they hold at that moment. A null title makes toString throw
		// NullPointerException before anything is sent.
		AnalyticsHelper.onTapestryOpen(mLauncher, mOpeningTapestry.guid,
				mOpeningTapestry.title.toString(),
				LauncherModel.getCurrentLevelsDeep(), wall.getClusterLayout()
						.getCount(), wall.getSubtapestryContainer()
						.getChildCount(),
				AnalyticsHelper.TAPESTRY_OPEN_NORMAL);
	}

	public static void onTapestryOpenBreadcrumb(Launcher mLauncher,
			TapestryInfo mOpeningTapestry, Wall wall)
	{
		// Collects the same data as onTapestryOpenNormal; only the OpenMethod attribute differs.
		AnalyticsHelper.onTapestryOpen(mLauncher, mOpeningTapestry.guid,
				mOpeningTapestry.title.toString(),
				LauncherModel.getCurrentLevelsDeep(), wall.getClusterLayout()
						.getCount(), wall.getSubtapestryContainer()
						.getChildCount(),
						AnalyticsHelper.TAPESTRY_OPEN_BREADCRUMB);
	}

	private static void onTapestryClose(Context cx, String tapestryID, String tapestryName, String closeMethod)
	{
		// Close events carry no metrics, but an empty map is still passed to trackGenericEvent.
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();

		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("TapestryName", tapestryName);
		attributes.put("TapestryID", tapestryID);
		attributes.put("CloseMethod", closeMethod);

		Analytics.trackGenericEvent(cx, ON_TAPESTRY_CLOSE, attributes, metrics);
	}

	public static void onTapestryCloseBreadcrumb(Context context)
	{
		// Guid and title come from whatever tapestry LauncherModel holds as current when this is
		// called. If it is called after navigation has already changed the current tapestry, the
		// destination is logged instead of the closed one. If getCurrentTapestry returned null,
		// reading title would throw NullPointerException.
		AnalyticsHelper.onTapestryClose(context, LauncherModel.getCurrentTapestryGuid(),
				LauncherModel.getCurrentTapestry().title, CLOSE_TAPESTRY_BREADCRUMB);
	}

	public static void onTapestryCloseBackButton(Context context)
	{
		// Uses the same current-tapestry lookup as the breadcrumb close, with CloseMethod set to
		// BackButton.
		AnalyticsHelper.onTapestryClose(context, LauncherModel.getCurrentTapestryGuid(),
				LauncherModel.getCurrentTapestry().title,
				CLOSE_TAPESTRY_BACK_BUTTON);
	}

	public static void onTapestryCloseEnd(Context context)
	{
		AnalyticsHelper.onTapestryClose(context, LauncherModel.getCurrentTapestryGuid(),
				LauncherModel.getCurrentTapestry().title, CLOSE_TAPESTRY_END);
	}

	public static void onBooksCollectionSort(Context context, String sortTypeAttribute)
	{
		// Builder path: each addAttribute returns the builder, and nothing is sent until track()
		// is called at the end of the chain.
		new AnalyticsGenericEventBuilder(context, BOOKS_COLLECTION_SORT)
		.addAttribute("SortMethod", sortTypeAttribute)
		.track();
	}

	public static void onBooksCollectionFilter(Context context, String filterTypeAttribute)
	{
		new AnalyticsGenericEventBuilder(context, BOOKS_COLLECTION_FILTER)
		.addAttribute("Filter", filterTypeAttribute)
		.track();
	}

	public static void onAppDrawerAppOpened(Context context, String appName)
	{
		new AnalyticsGenericEventBuilder(context, APPDRAWER_EVENT_APP_LAUNCHED)
		.addAttribute("AppName", appName)
		.track();
	}

	public static void onStandroidItemAdded(Context context, String appName, int typeOfContent)
	{
		new AnalyticsGenericEventBuilder(context, STANDROID_EVENT_ITEM_ADDED)
		.addAttribute("AppName", appName)
		.addAttribute("Type", contentTypes.get(typeOfContent))
		.track();
	}

	public static void onStandroidAppOpened(Context context, String appName)
	{
		new AnalyticsGenericEventBuilder(context, STANDROID_EVENT_APP_LAUNCHED)
		.addAttribute("AppName", appName)
		.track();
	}

	public static void onStandroidItemDeleted(Context context, String appName, int typeOfContent, boolean isMultiSelect)
	{
		// Multi-select is sent as the text "true" or "false" from Boolean.toString.
		new AnalyticsGenericEventBuilder(context, STANDROID_EVENT_ITEM_DELETED)
		.addAttribute("AppName", appName)
		.addAttribute("Type", contentTypes.get(typeOfContent))
		.addAttribute("Multi-select", Boolean.toString(isMultiSelect))
		.track();
	}

	public static String getPositionLayout(ItemInfo item)
	{
		// Starts from center and overrides it. A bottomOrder of -1 gives top and is tested first;
		// otherwise a topOrder of -1 gives bottom. For example, topOrder 3 with bottomOrder -1
		// gives top, and topOrder -1 with bottomOrder 2 gives bottom. When both are -1, the result
		// is top because the first test wins. When neither is -1, it stays center.
		String layoutPosition =  AnalyticsHelper.LAYOUT_POSITION_CENTER;
		if (item.bottomOrder == -1)
		{
			layoutPosition =  AnalyticsHelper.LAYOUT_POSITION_TOP;
		}
		else if (item.topOrder == -1)
		{
			layoutPosition =  AnalyticsHelper.LAYOUT_POSITION_BOTTOM;
		}
		return layoutPosition;
	}

	public static void onStandroidWidgetResized(Context context, String widgetName,
			int[] oldDimensions, int[] newDimensions)
	{
		// Each array is read only at indexes 0 and 1, so both need at least two entries or
		// ArrayIndexOutOfBoundsException is thrown. For example, {2, 3} becomes "2 x 3".
		String oldDimension = oldDimensions[0] + " x " + oldDimensions[1];
		String newDimension = newDimensions[0] + " x " + newDimensions[1];

		new AnalyticsGenericEventBuilder(context, STANDROID_EVENT_WIDGET_RESIZED)
		.addAttribute("WidgetName", widgetName)
		.addAttribute("OriginalDimension", oldDimension)
		.addAttribute("NewDimension", newDimension)
		.track();
	}

	public static void onStandroidOrientationChanged(Context context, int orientation)
	{
		// onOrientationChanged takes the event name as a parameter, so the same Orientation
		// attribute can be sent under any action; this one passes the Standroid name.
		onOrientationChanged(STANDROID_ORIENTATION_CHANGED, context, orientation);
	}


	public static void onOrientationChanged(String action, Context context, int orientation)
	{
		// Only Configuration.ORIENTATION_PORTRAIT gives Portrait; landscape, undefined or any
		// other int is reported as Landscape.
		String orientationValue = orientation == Configuration.ORIENTATION_PORTRAIT ?
				ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;
				new AnalyticsGenericEventBuilder(context, action)
				.addAttribute("Orientation", orientationValue)
				.track();
	}

	public static String getMoveMethod(DropTarget.DragObject dragObject)
	{
		// Defaults to ImmediateDrop and switches to DragAndOpenDrop when the drop target's
		// tapestry guid differs from the dragged item's parent_guid, meaning the item landed in a
		// different tapestry than it came from. TextUtils.equals counts two nulls as equal, so two
		// null guids stay ImmediateDrop, while one null against a string counts as different.
		// dragObject.tapestryInfo and dragInfo must be non-null.
		String moveMethod = AnalyticsHelper.MOVE_METHOD_IMDROP;
		if (!TextUtils.equals(dragObject.tapestryInfo.guid, dragObject.dragInfo.parent_guid))
		{
			moveMethod = AnalyticsHelper.MOVE_METHOD_DRAGANDOPENDROP;
		}
		return moveMethod;
	}

	public static void onPocketManualSync(Context context)
	{
		// Pocket events carry no attributes; the event name alone is what gets recorded.
		new AnalyticsGenericEventBuilder(context, ON_MANUAL_POCKET_SYNC)
		.track();
	}

	public static void onPocketAppOpened(Context context)
	{
		new AnalyticsGenericEventBuilder(context, ON_POCKET_APP_OPENED)
		.track();
	}

	/*Tapestry creation events */

	public static void onTapestryCreate(Context cx, String tapestryID, int sourceType,
										int targetType, String creationMethod, String tapestryName)
	{
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();

		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("CreationMethod", creationMethod);
		attributes.put("SourceItemType", contentTypes.get(sourceType));
		// A targetType of -1 means there is no target item, so TargetItemType is left out
		// entirely. Any other unmapped value is still looked up and sent as null.
		if (targetType != -1)
		{
			attributes.put("TargetItemType", contentTypes.get(targetType));
		}
		attributes.put("TapestryName", tapestryName);
		attributes.put("TapestryId", tapestryID);
		// The breadcrumb CSV is read from LauncherModel at call time, so it reflects the tapestry
		// path that is current when this runs.
		attributes.put("TapestryBreadcrumb", LauncherModel.getBreadcrumbsAsCSV());

		Analytics.trackGenericEvent(cx, ON_TAPESTRY_CREATE, attributes, metrics);
	}

	/* Tapestry launch events */

	public static void onLaunchPinnedItemTapestry(Launcher launcher, ItemInfo tag, int positionForView, String volumeID)
	{
		// Launch location is fixed to Tapestry, and the guid, title and breadcrumb all come from
		// LauncherModel's current state. positionForView becomes the Position metric.
		onLaunchPinnedItem(launcher, tag, positionForView, LAUNCHLOCATION_TAPESTRY,
				LauncherModel.getCurrentTapestryGuid(),LauncherModel.getCurrentTapestry().title, volumeID);
	}

	private static void onLaunchPinnedItem(Context cx, ItemInfo typeOfContent, int position, String launchLocation, String tapestryID,
			String tapestryName, String volumeID)
	{
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();
		metrics.put("Position", position);

		HashMap<String, String> attributes = new HashMap<String, String>();
		// The content type is keyed by the item's own itemType field, unlike the other methods,
		// which receive the type as a plain int.
		attributes.put("TypeOfContent", contentTypes.get(typeOfContent.itemType));
		attributes.put("LaunchLocation", launchLocation);
		attributes.put("TapestryID", tapestryID);
		attributes.put("TapestryName", tapestryName);
		if (volumeID != null)
		{
			attributes.put("VolumeID", volumeID);
		}
		attributes.put("TapestryBreadcrumb", LauncherModel.getBreadcrumbsAsCSV());

		Analytics.trackGenericEvent(cx, ON_LAUNCH_PINNED_ITEM, attributes, metrics);
	}

	/* Tapestry pin events */
	public static void onTapestryPin(Context cx, int typeOfContent, String source, String pinMethod,
			String tapestryID, String tapestryName, String volumeID, String tapestryBreadCrumb)
	{
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();

		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("TypeOfContent", contentTypes.get(typeOfContent));
		attributes.put("Source", source);
		attributes.put("PinMethod", pinMethod);
		attributes.put("TapestryID", tapestryID);
		attributes.put("TapestryName", tapestryName);
		// VolumeID is optional and is only added when it is non-null.
		if (volumeID != null)
		{
			attributes.put("VolumeID", volumeID);
		}
		attributes.put("TapestryBreadcrumb", LauncherModel.getBreadcrumbsAsCSV());

		Analytics.trackGenericEvent(cx, "TapestryPin", attributes, metrics);
	}

	/* Tapestry delete events */
	public static void onTapestryDelete(Context cx, String tapestryID, String tapestryName, boolean isMultiSelect)
	{
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();

		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("TapestryName", tapestryName);
		attributes.put("TapestryID", tapestryID);
		attributes.put("Multi-select", Boolean.toString(isMultiSelect));

		Analytics.trackGenericEvent(cx, ON_TAPESTRY_DELETE, attributes, metrics);
	}

	/* Tapestry move events */
	public static void onTapestryMove(Context cx, String tapestryID, String tapestryName, int initialLevelsDeep,
			int currentTapestryLevel, boolean isMultiSelect)
	{
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();
		// Records the depth before and after the move. For example, moving from level 2 to level 1
		// sends OriginalTapestryLevel 2 and NewTapestryLevel 1.
		metrics.put("OriginalTapestryLevel", initialLevelsDeep);
		metrics.put("NewTapestryLevel", currentTapestryLevel);

		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("TapestryName", tapestryName);
		attributes.put("TapestryID", tapestryID);
		attributes.put("Multi-select", Boolean.toString(isMultiSelect));

		Analytics.trackGenericEvent(cx, ON_TAPESTRY_MOVE, attributes, metrics);
	}

	public static void onTapestryMove(Context cx, String tapestryID, String tapestryName, int initialLevelsDeep,
			int currentTapestryLevel)
	{
		// Single-item form; Multi-select is always reported as false.
		onTapestryMove(cx, tapestryID, tapestryName, initialLevelsDeep,
				currentTapestryLevel, false );
	}


	/* Tapestry rename events */
	public static void onTapestryRename(Context cx, String tapestryID, String tapestryName, String renameMethod)
	{
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();

		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("TapestryName", tapestryName);
		attributes.put("TapestryID", tapestryID);
		// Any string is accepted for renameMethod; the RENAME_* constants are the values declared
		// for it.
		attributes.put("RenameMethod", renameMethod);

		Analytics.trackGenericEvent(cx, ON_TAPESTRY_RENAME, attributes, metrics);
	}

	/* Pin item move events */
	public static void onPinItemMove(Context cx, int typeOfContent, int originalPosition, int newPosition,
			String originalLayoutPosition, String newLayoutPosition, String moveMethod, boolean isMultiSelect)
	{
		// Every other pin-move overload ends up here. Attributes common to all moves are added
		// first. Position data is added only for moves not made through the add-to-collection
		// dialog.
		AnalyticsGenericEventBuilder builder = new AnalyticsGenericEventBuilder(cx, ON_PIN_MOVE)
		.addAttribute("TypeOfContent",contentTypes.get(typeOfContent))
		.addAttribute("MoveMethod", moveMethod)
		.addAttribute("Multi-select", Boolean.toString(isMultiSelect));

		// moveMethod must not be null, because equals is called on it. The whole positional block
		// is skipped for dialog moves, so any position arguments passed with that method are
		// ignored.
		if (!moveMethod.equals(MOVE_METHOD_ADD_TO_COLLECTION_DIALOG))
		{
			// OriginalPosition is sent whenever this branch runs, even when it is -1. NewPosition
			// treats -1 as absent, and the layout positions treat null as absent.
			builder.addMetric("OriginalPosition", originalPosition);
			if (originalLayoutPosition != null)
			{
				builder.addAttribute("OriginalLayoutPosition", originalLayoutPosition);
			}
			if (newLayoutPosition != null)
			{
				builder.addAttribute("NewLayoutPosition", newLayoutPosition);
			}
			// For example, the overload that takes only an original position passes -1 here, so
			// only OriginalPosition reaches the event.
			if (newPosition != -1)
			{
				builder.addMetric("NewPosition", newPosition);
			}
		}
		builder.track();
	}

	public static void onPinItemMove(Context cx, int typeOfContent, int originalPosition, int newPosition,
			String originalLayoutPosition, String newLayoutPosition, String moveMethod)
	{
		// Same event with Multi-select defaulted to false.
		onPinItemMove(cx, typeOfContent, originalPosition, newPosition,
				originalLayoutPosition, newLayoutPosition, moveMethod, false );
	}

	public static void onPinItemMove(Context cx, int typeOfContent, boolean isMultiSelect)
	{
		// The -1 positions and null layouts are placeholders that the dialog branch never reads,
		// so only type, method and Multi-select are sent.
		onPinItemMove(cx, typeOfContent, -1, -1, null, null, MOVE_METHOD_ADD_TO_COLLECTION_DIALOG, isMultiSelect);
	}

	public static void onPinItemMove(Context cx, int typeOfContent, int originalPosition, int newPosition,
			String moveMethod)
	{
		// Both layout positions are null, so only the position metrics go out, and NewPosition
		// only when it is not -1.
		onPinItemMove(cx, typeOfContent, originalPosition, newPosition, null, null, moveMethod);
	}


	public static void onPinItemMove(Context cx, int typeOfContent, int originalPosition,
			String originalLayoutPosition, String moveMethod)
	{
		// Sends the original position and original layout only: newPosition -1 suppresses
		// NewPosition, and the null new layout suppresses NewLayoutPosition.
		onPinItemMove(cx, typeOfContent, originalPosition, -1, originalLayoutPosition, null, moveMethod);
	}

	/* Pin item delete events */
	public static void onPinItemDelete(Context cx, int typeOfContent, boolean isMultiSelect)
	{
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();

		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("TypeOfContent",contentTypes.get(typeOfContent));
		attributes.put("Multi-select", Boolean.toString(isMultiSelect));

		Analytics.trackGenericEvent(cx, ON_PIN_DELETE, attributes, metrics);
	}

	/* Pin item resize events */
	public static void onPinItemResize(Context cx, int typeOfContent, boolean enlarged)
	{
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();

		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("TypeOfContent",contentTypes.get(typeOfContent));
		// The boolean is sent as the text "enlarge" or "shrink".
		if (enlarged)
		{
			attributes.put("ResizeType", "enlarge");
		}
		else
		{
			attributes.put("ResizeType", "shrink");
		}
		Analytics.trackGenericEvent(cx, ON_PIN_RESIZE, attributes, metrics);
	}

	/* AppBar merge events */
	public static void onAppBarMerge(Context cx, int numberOfApps)
	{
		HashMap<String, Integer> metrics = new HashMap<String, Integer>();
		// Only the app count is recorded, as a metric; the attribute map stays empty.
		metrics.put("NumberOfApps", numberOfApps);

		HashMap<String, String> attributes = new HashMap<String, String>();

		Analytics.trackGenericEvent(cx, ON_APP_BAR_MERGE, attributes, metrics);
	}

	/* Search initiated events */
	public static void onSearchInitiated(Context context, String collectionName)
	{
		new AnalyticsGenericEventBuilder(context, SEARCH_INITIATED)
		.addAttribute("CollectionName", collectionName)
		.track();
	}

	/* Search result selected events */
	public static void onSearchResultSelected(Context context, SearchResult searchResult)
	{
		// eventName starts as null, so a category other than MY_BOOKS or KOBO_STORE sends nothing
		// unless the result is a recent one.
		String eventName = null;
		switch (searchResult.getCategory())
		{
		case MY_BOOKS:
			eventName = SEARCH_RESULT_LOCAL_SELECTED;
			break;
		case KOBO_STORE:
			eventName = SEARCH_RESULT_STORE_SELECTED;
			break;
		default:
			break;
		}

		// A recent result overrides the category. For example, a recent store result is logged as
		// RecentSearchResultSelected, not StoreSearchResultSelected.
		if (searchResult.isRecentSearchResult())
		{
			eventName = SEARCH_RESULT_RECENT_SELECTED;
		}

		// Skips sending when neither a matching category nor the recent flag chose an event name.
		if (eventName != null)
		{
			new AnalyticsGenericEventBuilder(context, eventName)
			.addAttribute("ResultName", searchResult.getTitle())
			.track();
		}
	}

	/* Store accessed events */
	public static void onSearchStoreAccessed(Context context)
	{
		// Carries no attributes; the event name alone records that the store was accessed.
		new AnalyticsGenericEventBuilder(context, SEARCH_STORE_ACCESSED)
		.track();
	}

}
