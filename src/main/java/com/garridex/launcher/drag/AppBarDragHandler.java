/*
 * Drag-and-drop handler for one AppBarView, which does all of the visual work: taking out the
 * dragged shortcut, moving the drop shadow, placing the dropped view and collapsing when the drag
 * ends. A single acceptance check serves both isDropEnabled and acceptDrop. A drop sets the item's
 * parent, marks it most recently used, lets the layout position it, rewrites every shortcut in the
 * bar to the database, and then reports analytics.
 */
package com.garridex.launcher.drag;

import android.util.Log;
import android.view.View;

import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.PendingAddShortcutInfo;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.tapestry.analytics.HomeDashAnalyticsHelper;
import com.garridex.launcher.tapestry.view.AppBarDashboardView;
import com.garridex.launcher.tapestry.view.AppBarView;

import java.util.ArrayList;

public class AppBarDragHandler extends BaseDragHandler<AppBarView> {
    private static String TAG = AppBarDragHandler.class.getSimpleName();

    public AppBarDragHandler( AppBarView layout ) {
        super( layout );
    }

    @Override
    protected View addViewOnDrop( ItemInfo dropItemInfo, boolean success ) {
        // Returns null because onDrop places the view through positionDragView rather than through
        // the base class.
        return null; // AppBar drop positions the dropped view itself in onDrop.
    }

    @Override
    protected void removeViewOnBeginDrag( View draggedView, ItemInfo info ) {
        // Other item types are only logged, and the layout is not told that a drag began.
        if ( info instanceof ShortcutInfo ) {
            ShortcutInfo si = (ShortcutInfo) info;
            super.mLayout.beginDraggingShortcut( si );
        } else Log.w( TAG, "Attempting to remove a non-ShortcutInfo on drag begin." );
    }

    @Override
    protected void positionDragShadow( DropTarget.DragObject dragObject ) {
        mLayout.updateDropShadowLocation( dragObject );
    }

    @Override
    protected void trackItemDropped( DropTarget.DragObject dragObject ) {
        // Analytics fire only for items dragged in from another source onto a dashboard bar; the
        // reported position is position + 1, so position 0 is reported as 1.
        if ( this != dragObject.dragSource && mLayout instanceof AppBarDashboardView ) {
            ItemInfo dragInfo = dragObject.dragInfo;
            if ( dragInfo != null && dragInfo instanceof ShortcutInfo ) {
                ShortcutInfo shortcutInfo = (ShortcutInfo) dragInfo;
                HomeDashAnalyticsHelper.onHomeDashAppAdded( mLauncher, shortcutInfo.title, shortcutInfo.position + 1);
            }
        }

        super.trackItemDropped( dragObject );
    }

    @Override
    public void onDragEnd() {
        super.onDragEnd();
        super.mLayout.collapseOnDragEnd();
    }

    @Override
    public void onDragEnter( DropTarget.DragObject dragObject ) {
        super.onDragEnter( dragObject );
        // Passes true only when the drag started from this same handler.
        boolean shouldCondenseAll = dragObject.dragSource == this;
        mLayout.resetEmptyCell( shouldCondenseAll );
    }

    @Override
    public void onDragExit( DropTarget.DragObject dragObject ) {
        super.onDragExit( dragObject );
        super.mLayout.removeDropShadow();
    }

    @Override
    public boolean isDropEnabled( DropTarget.DragObject dragObject ) {
        return canAcceptDrop( dragObject );
    }

    @Override
    public boolean acceptDrop( DropTarget.DragObject dragObject ) {
        boolean canAcceptDrop = canAcceptDrop( dragObject );
        if ( !canAcceptDrop ) {
            // On rejection, the drag view cleanup is not deferred and spring-loaded drag mode is
            // exited before false is returned.
            dragObject.deferDragViewCleanupPostAnimation = false;
            mLauncher.exitSpringLoadedDragMode();
        }

        return canAcceptDrop;
    }

    /**
     * Reads dragInfo and its container without a null check, so both must be non-null; all four
     * conditions must hold, including itemType being an application or shortcut.
     */
    private boolean canAcceptDrop( DropTarget.DragObject dragObject ) {
        ItemInfo item = dragObject.dragInfo;
        final int itemType = item.itemType;
        return !mLayout.isFull()
                && !item.container.equals( LauncherSettings.Favorites.CONTAINER_CLUSTER )
                && ( itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION || itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT )
                && !( item instanceof PendingAddShortcutInfo );
    }

    @Override
    public void onDrop( DropTarget.DragObject dragObject ) {
        ShortcutInfo dropItem;
        try {
            // An item that is not a ShortcutInfo makes onDrop log and return early, so no database
            // write and no tracking happen.
            dropItem = (ShortcutInfo) getItemToDrop( dragObject );
        } catch ( ClassCastException e ) {
            Log.w( TAG, "Attempting to drop non-ShortcutInfo into AppBar, failing." );
            return;
        }
        dropItem.parent_guid = mLayout.getInfo().parent_guid;
        dropItem.setMostRecentlyUsed();

        mLauncher.getWall().checkAndTrackJITEvent();
        
        // When the container is CONTAINER_NONE, the dropped item is inserted via addPinnedItem;
        // otherwise every shortcut, including it, gets an update.
        boolean addNewItem = dropItem.container.equals( LauncherSettings.Favorites.CONTAINER_NONE );

        mLayout.positionDragView( dragObject, dropItem );

        if ( addNewItem ) updateItemsInDatabase( dropItem );
        else updateItemsInDatabase( null );

        trackItemDropped( dragObject );
    }

    @Override
    public void onDropCompleted( DropTarget target, DropTarget.DragObject dragObject, boolean isFlingToDelete, boolean success ) {
        mLayout.handleDropCompleted( dragObject, success );
        resetInteractionStates();
    }

    /**
     * Matches by reference: a null argument matches nothing, so every shortcut in the bar is
     * updated, and at most the identical object is added instead.
     */
    private void updateItemsInDatabase( ItemInfo addItem ) {
        ArrayList<ShortcutInfo> shortcuts = mLayout.getInfo().getContents();
        for ( int i = 0; i < shortcuts.size(); i++ ) {
            ItemInfo item = shortcuts.get( i );
            if ( item == addItem ) LauncherModel.addPinnedItem( mLauncher, item );
            else LauncherModel.updateItemInDatabase( mLauncher, item, ItemInfo.FIELDS_POSITION );
        }
    }

    @Override
    public void saveOldPosition( DropTarget.DragObject dragObject, ItemInfo info ) {
        // Assumes info is a ShortcutInfo; any other type throws ClassCastException here.
        dragObject.itemPosition = ( (ShortcutInfo) info ).position;
    }

    public boolean isDashboardHandler() {
        return mLayout instanceof AppBarDashboardView;
    }
}
