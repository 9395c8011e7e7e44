/*
 * Non-selectable placeholder item whose call-to-action kind is chosen from the guid of the
 * tapestry it belongs to.
 */
package com.garridex.launcher.item;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;

public class HelpItemInfo extends ItemInfo {
    public static final int CTA_TYPE_PINNING = 1;
    public static final int CTA_TYPE_POCKET = 2;
    public static final int CTA_TYPE_BOOKS = 3;
    public static final int CTA_TYPE_MAGAZINES = 4;
	public static final int CTA_TYPE_WANT_TO_READ = 5;
    public int ctaType;

    public HelpItemInfo(String tapestryGuid) {
        spanX = -1;
        spanY = -1;
        // ORs in the bits, so any status bits already set are kept.
        this.status = this.status | 0x42;
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_HELP;

        ctaType = getCtaType(tapestryGuid);
    }

    /**
     * Four fixed guids map to pocket, books, magazines and want-to-read; every other guid gives
     * CTA_TYPE_PINNING. The guid must not be null.
     */
    public static int getCtaType(String tapestryGuid) {
        int ctaType;
        if (tapestryGuid.equals(LauncherSettings.Favorites.POCKET_TAPESTRY_GUID)) {
            ctaType = CTA_TYPE_POCKET;
        } else if (tapestryGuid.equals(LauncherSettings.Favorites.BOOKS_TAPESTRY_GUID)) {
            ctaType = CTA_TYPE_BOOKS;
        } else if (tapestryGuid.equals(LauncherSettings.Favorites.MAGAZINES_TAPESTRY_GUID)) {
            ctaType = CTA_TYPE_MAGAZINES;
        } else if (tapestryGuid.equals(LauncherSettings.Favorites.PREVIEWS_TAPESTRY_GUID)) {
            ctaType = CTA_TYPE_WANT_TO_READ;
        } else {
            ctaType = CTA_TYPE_PINNING;
        }
        return ctaType;
    }

    public int getItemType() {
        return itemType;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
