/*
 * Lets the user pick a destination collection for all selected items, then updates the visible
 * wall as each item is moved or cloned. executeAction passes the selected infos and a callback
 * object to AddToCollectionHelper, which calls handleMovedItemInfo or handleClonedItemInfo for
 * each item. The callback builds up state across those calls: whether anything was added or moved,
 * the content IDs to sync to a shelf, and the destination guid. handleOnDismiss reads that state
 * to show one toast and run one shelf sync.
 */
package com.garridex.launcher.multiselect.actions;

import android.view.View;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.AddToCollectionHelper;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.library.ShelfSyncer;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.tapestry.view.StandroidView;

import java.util.HashSet;
import java.util.List;

public class ActionAddToCollection extends MultiSelectAction {

    @Override
    public boolean isEnabled(MultiSelectManager multiSelectManager) {
        // Enabled as soon as any item info is selected.
        return multiSelectManager.getFirstItemInfo() != null;
    }

    @Override
    protected void executeAction(Launcher launcher, MultiSelectManager multiSelectManager) {
        List<ItemInfo> selectedInfos = multiSelectManager.getSelectedItemInfos();
        showTapestrySelectionDialog(launcher, selectedInfos);
    }

    /**
     * Shows dialog for selecting a tapestry to add the selected items to.
     */
    private void showTapestrySelectionDialog(final Launcher launcher, final List<ItemInfo> infos) {
        // With nothing selected, no dialog is shown.
        if (infos == null || infos.size() == 0) {
            return;
        }

        AddToCollectionHelper.OnAddToCollection onPostCollectionActionRunner = new AddToCollectionHelper.OnAddToCollection() {
            // Recorded whenever an item qualifies for shelf sync, so it holds the destination of
            // the last such item.
            private String mDestTapestryGuid;
            private boolean mItemAdded = false;
            private boolean mItemMoved = false;

            private HashSet<String> mShelfContentIds = new HashSet<String>();

            @Override
            public void handleOnDismiss() {
                // Added takes precedence: if items were both cloned and moved, only the added
                // toast appears.
                if (mItemAdded) {
                    AddToCollectionHelper.showToast(launcher, R.string.toast_added_to_tapestry_text);
                } else if (mItemMoved) {
                    AddToCollectionHelper.showToast(launcher, R.string.toast_moved_to_tapestry_text);
                }

                // One shelf sync covers all collected IDs, going from the current collection to
                // the recorded destination.
                if (!mShelfContentIds.isEmpty()) {
                    ShelfSyncer.addItemsToNewOrExistingShelf(launcher,
                            LauncherModel.getCurrentTapestryGuid(),
                            mDestTapestryGuid,
                            mShelfContentIds);
                }
            }

            @Override
            public void handleMovedItemInfo(String destTapestryGuid, ItemInfo itemInfo) {
                if (itemInfo.itemType == Favorites.ITEM_TYPE_TAPESTRY) {
                    TapestryInfo tapestryInfo = (TapestryInfo) itemInfo;
                    launcher.getWall().getSubtapestryContainer().animateRemoveTapestry(tapestryInfo);
                } else {
                    // On the root collection, an item that has a view in the standroid view is
                    // removed there; otherwise a shortcut is removed from the dashboard app bar's
                    // info.
                    if (launcher.onRootTapestry()) {
                        StandroidView standroidView = launcher.getWall().getStandroidView();
                        View standroidItemView = standroidView.findViewByGuid(itemInfo.guid);
                        if (standroidItemView != null) {
                            standroidView.removeContentView(standroidItemView);
                        } else if (itemInfo instanceof ShortcutInfo) {
                            launcher.getWall().getDashboardAppBarView().getInfo().remove((ShortcutInfo) itemInfo);
                        }
                    } else if (itemInfo instanceof ShortcutInfo) {
                        // Inside a sub-collection, shortcuts are removed through the model; other
                        // items are recorded for shelf sync and removed from the cluster layout
                        // with animation.
                        LauncherModel.removeShortcutFromContainer(launcher, (ShortcutInfo) itemInfo);
                    } else {
                        saveKoboContentIdIfNeeded(itemInfo, destTapestryGuid);
                        launcher.getWall().getClusterLayout().smoothRemoveItem(itemInfo, null);
                    }
                }

                // Set for every moved item, collection items included.
                mItemMoved = true;
            }

            @Override
            public void handleClonedItemInfo(String destTapestryGuid, ItemInfo originalItemInfo, ItemInfo clonedItemInfo) {
                // Cloned items count as added and are recorded for shelf sync through the original
                // item.
                saveKoboContentIdIfNeeded(originalItemInfo, destTapestryGuid);
                mItemAdded = true;
            }

            private void saveKoboContentIdIfNeeded(ItemInfo info, String destTapestryGuid) {
                // The cast relies on canItemBeAddedToShelf accepting only BookInfo items; the set
                // drops duplicate volume IDs.
                if (ShelfSyncer.canItemBeAddedToShelf(info)) {
                    mShelfContentIds.add(((BookInfo) info).volumeID);
                    mDestTapestryGuid = destTapestryGuid;
                }
            }

        };

        AddToCollectionHelper.showTapestrySelectionDialog(launcher, infos, true, onPostCollectionActionRunner);
    }
}
