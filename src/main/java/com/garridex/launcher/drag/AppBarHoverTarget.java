/*
 * Hover and drop target over an AppBarView that handles a dragged AppBarInfo itself and passes
 * every other drag to ClusterHoverTarget. While such a bar hovers, the target bar outlines where
 * each dragged shortcut would land, and unsetting the hover clears those outlines. On drop, the
 * dragged shortcuts are sorted, reassigned to this bar's guid and parent_guid, and laid out
 * hidden; the drag view's children are then animated from their screen positions. When that
 * animation completes, the outline is removed, the wall is shown, the target bar's contents are
 * saved, and the dropped bar's record is deleted. Each helper casts the hover view to AppBarView,
 * so the hover view must be one.
 */
package com.garridex.launcher.drag;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.android.launcher2.DragView;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.drag.view.AppBarDragView;
import com.garridex.launcher.item.AppBarInfo;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.view.AppBarView;
import com.garridex.launcher.tapestry.view.ClusterDragHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * When you drag an AppBar onto another AppBar, a hover outline appears. The
 * icons from the dragged AppBar are then positioned in the hovered AppBar.
 */
public class AppBarHoverTarget extends ClusterHoverTarget {
    private static final String TAG = "AppBarHoverTarget";

    public AppBarHoverTarget( Launcher launcher ) {
        super( launcher );
    }

    @Override
    protected boolean canHover( DropTarget.DragObject dragObject ) {
        // Any dragged AppBarInfo can hover here; for other items, the decision is left to the
        // parent class.
        return dragObject.dragInfo instanceof AppBarInfo ? true : super.canHover( dragObject );
    }

    @Override
    protected void setHoverView( View newView ) {
        super.setHoverView( newView );
        checkTypeOfHoverView();
    }

    /**
     * Only logs a warning; the later casts to AppBarView throw if the type is wrong.
     */
    private void checkTypeOfHoverView() {
        if ( !( getHoverView() instanceof AppBarView ) ) {
            Log.w( TAG, "AppBarHoverTarget created with the incorrect view type" );
        }
    }

    private AppBarInfo getInfo() {
        AppBarView appBar = (AppBarView) getHoverView();
        return appBar.getInfo();
    }

    private List<View> positionManyShortcuts( List<ShortcutInfo> shortcuts, int visibility ) {
        AppBarView appBar = (AppBarView) getHoverView();
        return appBar.positionManyShortcuts( shortcuts, visibility );
    }

    private List<int[]> visualizeDropLocations( DropTarget.DragObject dragObject ) {
        AppBarView appBar = (AppBarView) getHoverView();
        return appBar.visualizeManyDroppedShortcuts( dragObject, getAppsFromDragObject( dragObject ) );
    }

    private void clearDragOutlines() {
        AppBarView appBar = (AppBarView) getHoverView();
        appBar.clearDragOutlines();
    }

    /**
     * Sorts the list returned by getContents in place, using a comparator built from the hover
     * bar, so the hover outlines, layout and animation all see the same order.
     */
    private List<ShortcutInfo> getAppsFromDragObject( DropTarget.DragObject dragObject ) {
        AppBarInfo appBarInfo = (AppBarInfo) dragObject.dragInfo;
        List<ShortcutInfo> shortcuts = appBarInfo.getContents();
        AppBarView appBar = (AppBarView) getHoverView();
        Collections.sort( shortcuts, AppBarView.getAbsolutePositionComparator( appBar ) );
        return shortcuts;
    }

    /**
     * Overwrites each item's container and parent_guid in memory only; the database write happens
     * later, in the animation-complete runnable.
     */
    private void moveShortcutsToThisContainer( List<ShortcutInfo> apps ) {
        for ( int i = 0, size = apps.size(); i < size; ++i ) {
            ShortcutInfo item = apps.get( i );
            final String container_guid = getInfo().guid;
            final String parent_guid = getInfo().parent_guid;
            Log.d( TAG, String.format( "Merging item (guid=%s) into container=%s; parent=%s", item.guid, container_guid, parent_guid ) );
            item.container = container_guid;
            item.parent_guid = parent_guid;
        }
    }

    /**
     * Converts each occupied rect's top-left corner to drag-layer coordinates by scaling by the
     * drag scale and then offsetting by the drag view's position. For example, a scale of 0.5 with
     * the drop rect at (100, 200) maps a corner at (40, 60) to (120, 230), and the int cast then
     * truncates any fractions.
     */
    private List<int[]> alignWithDragView( final DragView dragView, final List<Rect> occupiedRects ) {
        final List<int[]> alignedOrigins = new ArrayList<int[]>();

        final Rect dropRect = new Rect();
        getDragLayer().getViewRectRelativeToSelf( dragView, dropRect );
        // The scale is obtained from the drag view for the on-screen width of its rect in the drag
        // layer.
        final float finalDragScale = dragView.calculateDragScale( dropRect.width() );

        // Basically: take Rect : occupied ==> take position : occupied ==>
        // create the equivalent transform using the actual dragView ==>
        // transform the position : occupied ==> return that position
        final Matrix matrix = new Matrix();
        // Scale is set before the translate is applied, so corners are scaled about the origin
        // first and then shifted.
        matrix.setScale( finalDragScale, finalDragScale );
        matrix.postTranslate( dropRect.left, dropRect.top );
        for ( int i = 0, size = occupiedRects.size(); i < size; ++i ) {
            Rect occupied = occupiedRects.get( i );
            float[] pos = new float[] { occupied.left, occupied.top };
            matrix.mapPoints( pos );
            alignedOrigins.add( new int[] { (int) pos[0], (int) pos[1] } );
        }

        return alignedOrigins;
    }

    /**
     * Returns an empty list unless the drag came from a ClusterDragHandler whose child drag view
     * is an AppBarView; in that case, there is one origin per occupied rect.
     */
    private List<int[]> determineOrigins( DropTarget.DragObject dragObject ) {
        final List<int[]> origins = new ArrayList<int[]>();

        if ( dragObject.dragSource instanceof ClusterDragHandler ) {
            ClusterDragHandler cdh = (ClusterDragHandler) dragObject.dragSource;
            View childDragView = cdh.getChildDragView();
            if ( childDragView instanceof AppBarView ) {
                AppBarView abv = (AppBarView) childDragView;
                origins.addAll( alignWithDragView( dragObject.dragView, abv.getOccupiedRects() ) );
            }
        }

        return origins;
    }

    private void onDropAppBar( final DropTarget.DragObject dragObject ) {

        final List<ShortcutInfo> shortcuts = getAppsFromDragObject( dragObject );
        moveShortcutsToThisContainer( shortcuts );

        // Shortcuts are laid out with visibility GONE, and the returned views are passed to
        // animateChildren along with the origins.
        List<View> views = positionManyShortcuts( shortcuts, View.GONE );

        // analytics
        AnalyticsHelper.onAppBarMerge( getLauncher(), shortcuts.size() );

        // saves the merged items once the dropped icons finish animating
        final Runnable onAnimationComplete = new Runnable() {
            @Override
            public void run() {
                // Runs after the animation: saves the full contents of this bar with the moved
                // shortcuts' new container and parent, then deletes the dropped AppBarInfo.
                removeHoverOutline();
                getLauncher().showWall( true );
                Log.d( TAG, "onDrop: merging items in database" );
                LauncherModel.updateItemsInDatabase( getLauncher(), getInfo().getContents(), ItemInfo.FIELDS_POSITION );
                Log.d( TAG, "onDrop: deleting dropped app bar from database" );
                LauncherModel.deleteItemFromDatabase( getLauncher(), dragObject.dragInfo, false );
            }
        };

        final List<int[]> origins = determineOrigins( dragObject );
        // Assumes that a dragged AppBarInfo always comes with an AppBarDragView; any other drag
        // view throws here.
        AppBarDragView adv = (AppBarDragView) dragObject.dragView;
        getDragLayer().clearAnimatedView( dragObject.dragView );
        adv.animateChildren( getDragLayer(), views, origins, onAnimationComplete );
    }

    private void setHoverStateAppBar( DropTarget.DragObject dragObject ) {
        // The returned drop locations are not used; only the outlines drawn by the view matter.
        visualizeDropLocations( dragObject );
    }

    private void unsetHoverStateAppBar( DropTarget.DragObject dragObject ) {
        clearDragOutlines();
    }

    @Override
    public void onDrop( DropTarget.DragObject dragObject ) {
        // Dispatch on the item type, repeated in setHoverState and unsetHoverState, keeps app-bar
        // merges here and all other drops with ClusterHoverTarget.
        if ( dragObject.dragInfo instanceof AppBarInfo ) onDropAppBar( dragObject );
        else super.onDrop( dragObject );
    }

    @Override
    public void setHoverState( DropTarget.DragObject dragObject ) {
        if ( dragObject.dragInfo instanceof AppBarInfo ) setHoverStateAppBar( dragObject );
        else super.setHoverState( dragObject );
    }

    @Override
    public void unsetHoverState( DropTarget.DragObject dragObject ) {
        if ( dragObject.dragInfo instanceof AppBarInfo ) unsetHoverStateAppBar( dragObject );
        else super.unsetHoverState( dragObject );
    }
}
