/*
 * A fixed, non-selectable tile of type ITEM_TYPE_POCKET_MORE whose Intent is set at construction,
 * so getIntent returns it without parsing intentUri.
 */
package com.garridex.launcher.item;

import android.content.Context;

import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;
import com.garridex.readerlibrary.pocket.PocketUtils;

public class PocketMoreInfo extends PinnedItemInfo {

    public PocketMoreInfo(Context context) {
        super();
        itemType = LauncherSettings.Favorites.ITEM_TYPE_POCKET_MORE;
        // Both spans take the same pixel size, so the tile is square.
        spanX = spanY = context.getResources().getDimensionPixelSize(R.dimen.pinned_pocket_view_more_size);
        status |= 0x43;
        setIntent(PocketUtils.getPocketIntent(context));
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
