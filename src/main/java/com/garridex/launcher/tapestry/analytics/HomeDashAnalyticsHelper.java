/*
 * Turns user actions on the home dashboard, the profile photo and the wallpaper into analytics
 * events. Each static method builds one AnalyticsGenericEventBuilder with a fixed event name, adds
 * string attributes and numeric metrics, and calls track. The class keeps no state between calls.
 * Only the wallpaper method holds logic: it compares the live wallpaper component from before the
 * change with the current one, then inspects the chooser's result to label the source, and it
 * sends nothing when no change is detected.
 */
package com.garridex.launcher.tapestry.analytics;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garridex.et.AnalyticsGenericEventBuilder;

public class HomeDashAnalyticsHelper {

    private static final String ON_PROFILEPHOTO_SET = "HomeDashProfilePhotoSet";
    private static final String ON_PROFILEPHOTO_ADD_USER = "ProfilePhotoAddUser";
    private static final String ON_PROFILEPHOTO_SWITCH_USER = "ProfilePhotoChangeUser";
    private static final String ON_HOMEDASH_APP_ADDED = "HomeDashAppAdded";
    private static final String ON_HOMEDASH_APP_LAUNCHED = "HomeDashAppLaunched";
    private static final String ON_HOMEDASH_APP_DELETED = "HomeDashAppDeleted";
    private static final String ON_HOMEDASH_ORIENTATION_CHANGED = "HomeDashOrientationChanged";
    private static final String ON_HOMEDASH_RECENT_LAUNCH_ACTIVITY = "HomeDashRecentLaunchActivity";

    private static final String ON_STANDROID_WALLPAPER_SET = "StandroidWallpaperSet";

    /**
     * Values for the Source attribute of the profile photo event, chosen in onProfilePhotoSet.
     */
    private static final String SOURCE_CAMERA = "Camera";
    private static final String SOURCE_GALLERY = "Gallery";

    /**
     * Labels for the Source attribute of the wallpaper event. toString returns the label instead
     * of the constant name, so the attribute carries text such as "Live Wallpapers". UNCHANGED is
     * only an internal marker and is never sent.
     */
    private enum WallPaperSource {
        UNCHANGED("Unchanged"),
        GALLERY("Gallery"),
        KOBO_WALLPAPERS("Wallpapers"),
        LIVE_WALLPAPERS("Live Wallpapers"),
        OTHER("Other");

        private String mText;

        private WallPaperSource(String text) {
            mText = text;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    /**
     * profilePhoto changed
     */
    public static void onProfilePhotoSet(Context context, boolean isTakePhoto) {
        // Any false value counts as Gallery; there is no third source.
        final String source = isTakePhoto ? SOURCE_CAMERA : SOURCE_GALLERY;
        new AnalyticsGenericEventBuilder(context, ON_PROFILEPHOTO_SET)
                .addAttribute("Source", source)
                .track();
    }

    public static void onProfilePhotoAddUser(Context context) {
        new AnalyticsGenericEventBuilder(context, ON_PROFILEPHOTO_ADD_USER)
                .track();
    }

    public static void onProfilePhotoSwitchUser(Context context) {
        new AnalyticsGenericEventBuilder(context, ON_PROFILEPHOTO_SWITCH_USER)
                .track();
    }

    /**
     * pinnedOrder is sent as a numeric metric, not an attribute, as activityPosition is in the
     * recent-launch event.
     */
    public static void onHomeDashAppAdded(Context context, String appName, int pinnedOrder) {
        new AnalyticsGenericEventBuilder(context, ON_HOMEDASH_APP_ADDED)
                .addAttribute("AppName", appName)
                .addMetric("Position", pinnedOrder)
                .track();
    }

    public static void onHomeDashAppLaunched(Context context, String appName) {
        new AnalyticsGenericEventBuilder(context, ON_HOMEDASH_APP_LAUNCHED)
                .addAttribute("AppName", appName)
                .track();
    }

    public static void onHomeDashAppDeleted(Context context, String appName) {
        new AnalyticsGenericEventBuilder(context, ON_HOMEDASH_APP_DELETED)
                .addAttribute("AppName", appName)
                .track();
    }

    public static void onHomeDashRecentLaunchActivity(Context context, String activityType, String activityName, int activityPosition) {
        new AnalyticsGenericEventBuilder(context, ON_HOMEDASH_RECENT_LAUNCH_ACTIVITY)
                .addAttribute("ActivityType", activityType)
                .addAttribute("ActivityName", activityName)
                .addMetric("ActivityPosition", activityPosition)
                .track();
    }

    /**
     * Delegates to AnalyticsHelper.onOrientationChanged with this class's event name instead of
     * building the event here. The orientation value is passed through unchanged.
     */
    public static void onHomeDashOrientationChanged(Context context, int orientation) {
        AnalyticsHelper.onOrientationChanged(ON_HOMEDASH_ORIENTATION_CHANGED, context, orientation);
    }

    /**
     * oldWallpaperComponentInfo is the live wallpaper component from before the change, and
     * resultCode and data are the chooser's result.
     */
    public static void onStandroidWallpaperChanged(Context context, int resultCode, Intent data,
                                                   ComponentName oldWallpaperComponentInfo) {
        WallPaperSource source = WallPaperSource.UNCHANGED;

        // check whether the wallpaper is using live wallpapers
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        // WallpaperManager.getWallpaperInfo returns null when the current wallpaper is a static
        // image. That leaves newComponentInfo null, so the live wallpaper branch is skipped.
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        ComponentName newComponentInfo = null;
        if (wallpaperInfo != null) {
            newComponentInfo = wallpaperInfo.getComponent();
        }
        // A new live wallpaper takes precedence over the result code and is reported even when
        // resultCode is not RESULT_OK. If the old component is null, any live wallpaper counts as
        // a change, because equals(null) is false.
        if (newComponentInfo != null && !newComponentInfo.equals(oldWallpaperComponentInfo)) {
            source = WallPaperSource.LIVE_WALLPAPERS;
        } else if (resultCode == Activity.RESULT_OK) {
            // Without data or extras the source stays UNCHANGED here and is promoted to OTHER
            // below, so a RESULT_OK result always produces an event.
            if (data != null && data.getExtras() != null) {
                // wallpaper changed using the Launcher's UI flow
                // check the type of intent it is
                boolean isKoboWallpaper = data.getExtras().getBoolean("KOBO_WALLPAPER_CHOOSER", false);

                if (isKoboWallpaper) {
                    source = WallPaperSource.KOBO_WALLPAPERS;
                } else if (data.getExtras().get("cropped-rect") != null) {
                    source = WallPaperSource.GALLERY;
                } else {
                    source = WallPaperSource.OTHER;
                }
            }

            // this means they selected something but we couldn't find the corresponding information
            if (source == WallPaperSource.UNCHANGED) {
                source = WallPaperSource.OTHER;
            }
        }

        // only send the event if it wasn't unchanged
        if (source != WallPaperSource.UNCHANGED) {
            // Example: RESULT_CANCELED with no new live wallpaper leaves UNCHANGED, so nothing is
            // tracked.
            new AnalyticsGenericEventBuilder(context, ON_STANDROID_WALLPAPER_SET)
                    .addAttribute("Source", source.toString())
                    .track();
        }
    }
}
