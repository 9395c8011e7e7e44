/*
 * Static accessors for the launcher's private SharedPreferences file, cached in one shared
 * instance after the first call. Flags are plain booleans with fixed keys. Per-tapestry sort and
 * filter choices are enum names stored under a prefix plus the tapestry GUID. Tapestries with
 * custom sort enabled form one string set. All writes use apply(), so they update memory at once
 * and reach disk in the background.
 */
package com.garridex.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import com.garridex.launcher.helpers.BookFilteringHelper;
import com.garridex.launcher.helpers.BookSortingHelper;

import java.util.HashSet;
import java.util.Set;

public class LauncherPrefs 
{
	private static final String PREFS_NAME = "com.android.launcher2.prefs";
	private static SharedPreferences sPrefs;

	private static final String READER_SYNC_HAS_NEVER_OCCURED = "READER_SYNC_HAS_NEVER_OCCURED";

	private static final String DB_CREATED_BUT_DEFAULT_WORKSPACE_NOT_LOADED = "DB_CREATED_BUT_DEFAULT_WORKSPACE_NOT_LOADED";

	private static final String TAPESTRY_SORT_PREFIX = "TAPESTRY_SORT_TYPE_";
	private static final String TAPESTRY_FILTER_PREFIX = "TAPESTRY_FILTER_TYPE_";

	private static final String HIDE_DRAG_AND_DROP_FTE = "HIDE_DRAG_AND_DROP_FTE";
	
	private static final String CUSTOM_SORT_ENABLED_SMART_COLLECTIONS = "CUSTOM_SORT_ENABLED_SMART_COLLECTIONS";

	private static final String RECENT_SEARCH_RESULTS = "RECENT_SEARCH_RESULTS";

	/**
	 * The instance is cached on first use. Only that first call's context is used to open it, and
	 * synchronized keeps two threads from both opening it.
	 */
	private static synchronized SharedPreferences getPrefs(Context context) 
	{
		if (sPrefs == null) 
		{
			sPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}

		return sPrefs;
	}

	public static boolean isReaderSyncNeverOccured(Context context)
	{
		// The default is true, so a fresh install reports that no sync has happened until a setter
		// writes false.
		return getPrefs(context).getBoolean(READER_SYNC_HAS_NEVER_OCCURED, true);
	}

	public static void setReaderSyncNeverOccured(Context context, boolean neverOccured)
	{
		getPrefs(context).edit().putBoolean(READER_SYNC_HAS_NEVER_OCCURED, neverOccured).apply();
	}

	public static void registerOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		getPrefs(context).registerOnSharedPreferenceChangeListener(listener);
	}

	public static void unregisterOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener);
	}

	public static boolean isDbCreatedButDefaultWorkspaceNotLoaded(Context context)
	{
		// The default is false when the key has never been written.
		return getPrefs(context).getBoolean(DB_CREATED_BUT_DEFAULT_WORKSPACE_NOT_LOADED, false);
	}

	public static void setDbCreatedButDefaultWorkspaceNotLoaded(Context context, boolean loaded)
	{
		getPrefs(context).edit().putBoolean(DB_CREATED_BUT_DEFAULT_WORKSPACE_NOT_LOADED, loaded).apply();
	}

	public static BookSortingHelper.TapestryBookListSortType getSortType(Context context, String tapestryGUID)
	{
		String sortPreferenceKey = getTapestrySortGUIDKey(tapestryGUID);
		// Without a stored value, or when the stored name no longer matches a constant, the sort
		// falls back to BY_RECENTLY_READ.
		return getEnumPref(context, sortPreferenceKey, BookSortingHelper.TapestryBookListSortType.values(), BookSortingHelper.TapestryBookListSortType.BY_RECENTLY_READ);
	}

	public static void setSortType(Context context, String tapestryGUID, BookSortingHelper.TapestryBookListSortType sortType)
	{
		String sortPreferenceKey = getTapestrySortGUIDKey(tapestryGUID);
		setEnumPref(context, sortPreferenceKey, sortType);
	}

	public static BookFilteringHelper.TapestryBookListFilterType getFilterType(Context context, String tapestryGUID)
	{
		String filterPreferenceKey = getTapestryFilterGUIDKey(tapestryGUID);
		// The filter falls back to BY_ALL in the same way.
		return getEnumPref(context, filterPreferenceKey, BookFilteringHelper.TapestryBookListFilterType.values(), BookFilteringHelper.TapestryBookListFilterType.BY_ALL);
	}

	public static void setFilterType(Context context, String tapestryGUID, BookFilteringHelper.TapestryBookListFilterType filterType)
	{
		String filterPreferenceKey = getTapestryFilterGUIDKey(tapestryGUID);
		setEnumPref(context, filterPreferenceKey, filterType);
	}

	public static void setDragAndDropHideFtePref(Context context, boolean hide)
	{
		getPrefs(context).edit().putBoolean(HIDE_DRAG_AND_DROP_FTE, hide).apply();
	}

	public static boolean getDragAndDropHideFtePref(Context context)
	{
		return getPrefs(context).getBoolean(HIDE_DRAG_AND_DROP_FTE, false);
	}
	
	public static void addCustomSortEnabledPref(Context context, String tapestryGuid) {
		Set<String> customSortTapestries = getPrefs(context).getStringSet(
				CUSTOM_SORT_ENABLED_SMART_COLLECTIONS, null);
		if (customSortTapestries == null) {
			customSortTapestries = new HashSet<String>();
		} else {
			// The returned set must not be modified, so work on a copy.
			customSortTapestries = new HashSet<String>(customSortTapestries);
		}
		// The set is written back only when the GUID is new, so adding one twice causes no second
		// write. No method here ever removes a GUID.
		if (!customSortTapestries.contains(tapestryGuid)) {
			customSortTapestries.add(tapestryGuid);
			getPrefs(context).edit().putStringSet(CUSTOM_SORT_ENABLED_SMART_COLLECTIONS,
					customSortTapestries).apply();
		}
	}
	
	public static boolean getCustomSortEnabledPref(Context context, String tapestryGuid) {
		Set<String> customSortTapestries = getPrefs(context).getStringSet(
				CUSTOM_SORT_ENABLED_SMART_COLLECTIONS, null);
		// A set that has never been written means custom sort is off for every tapestry.
		if (customSortTapestries == null) {
			return false;
		}
		return customSortTapestries.contains(tapestryGuid);
	}

	
	public static void setRecentSearchResults(Context context, String recentSearchResultsString) {
		getPrefs(context).edit().putString(RECENT_SEARCH_RESULTS, recentSearchResultsString).apply();
	}

	public static String getRecentSearchResults(Context context) {
		// Null means no recent searches have been stored. The value is kept as one opaque string.
		return getPrefs(context).getString(RECENT_SEARCH_RESULTS, null);
	}
	

	/**
	 * Enums are matched by name(). Renaming a constant therefore makes older stored values fall
	 * back to defaultValue rather than fail.
	 */
	private static <T extends Enum<T>> T getEnumPref(Context context, String key, T[] values, T defaultValue)
	{
		String name = getPrefs(context).getString(key, defaultValue.name());

		for (T value : values)
		{
			if (value.name().equals(name))
			{
				return value;
			}
		}

		return defaultValue;
	}

	private static void setEnumPref(Context context, String key, Enum<?> value)
	{
		getPrefs(context).edit().putString(key, value.name()).apply();
	}

	private static String getTapestrySortGUIDKey(String tapestryGUID)
	{
		// For example, the GUID "abc" maps to the key "TAPESTRY_SORT_TYPE_abc". A null GUID
		// becomes the text "null" through string concatenation.
		return TAPESTRY_SORT_PREFIX + tapestryGUID;
	}

	private static String getTapestryFilterGUIDKey(String tapestryGUID)
	{
		return TAPESTRY_FILTER_PREFIX + tapestryGUID;
	}
}
