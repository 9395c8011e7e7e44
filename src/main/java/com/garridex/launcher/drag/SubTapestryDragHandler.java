/*
 * Handles dragging tapestry spines within a SubTapestryContainerView, building on
 * ShadowDragHandler's drag shadow. Only items of type 5001 are accepted, and a smart tapestry only
 * when its parent is the current tapestry. While dragging, the shadow's outline and view are
 * rebuilt whenever the wall moves between the root tapestry and a sub-tapestry. A failed drop
 * re-adds the dragged view at its original position.
 */
package com.garridex.launcher.drag;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.android.launcher2.DragSource;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.view.SubTapestryContainerView;
import com.garridex.launcher.tapestry.view.TapestrySpineView;

public class SubTapestryDragHandler extends ShadowDragHandler<SubTapestryContainerView> {
    private static final String TAG = "SubTapestryDragHandler";

    /**
     * Whether the shadow was last sized for the root tapestry. onDragStart seeds it from the
     * item's parent, and onDragOver keeps it in step with the wall.
     */
    private boolean mDragShadowUsingRootHeight = false;
    
    public SubTapestryDragHandler(SubTapestryContainerView layout) {
        super(layout);
    }
    
    @Override
    public void onDragStart(DragSource dragSource, ItemInfo item, int dragAction) {
        super.onDragStart(dragSource, item, dragAction);
        mDragShadowUsingRootHeight = LauncherSettings.Favorites.isRootTapestry(item.parent_guid);
    }
    
    @Override
    public void onDragOver(DropTarget.DragObject dragObject) {
        super.onDragOver(dragObject);
        
        boolean onRootTapestry = mLauncher.getWall().onRootTapestry();
        boolean showingRootHeight = mDragShadowUsingRootHeight;
        // The check runs on every drag-over but rebuilds only when the root state flips, then
        // records the new state so the rebuild is not repeated.
        if (showingRootHeight != onRootTapestry) {
            // The desired height for the drag shadow changed because of 
            // animation.  Update the drag shadow to look appropriate.
            updateDragShadowOutline(dragObject);
            updateDragShadowView(dragObject);
            
            mDragShadowUsingRootHeight = onRootTapestry;
        }
    }
    
    @Override
    public void onDragExit(DropTarget.DragObject dragObject) {
        super.onDragExit(dragObject);
        // onDragExit can be called if the user is just dragging something over the spine.  Hide the
        // shadow.  If the user actually leaves the tapestry view, the actual animation to exit the 
        // view will animate the shadow back into the proper location.
        if (mDragShadow != null) {
            mDragShadow.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public boolean acceptDrop(DropTarget.DragObject dragObject) {
        ItemInfo item = dragObject.dragInfo;
        // A non-smart tapestry is accepted anywhere, but a smart one only in the tapestry that is
        // its parent.
        return item.itemType == LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY && 
                (!LauncherSettings.Favorites.isSmartTapestry(item.guid) || 
                        mLauncher.getCurrentTapestryGuid().equals(item.parent_guid));
    }

    @Override
    protected View addViewOnDrop(ItemInfo dropItemInfo, boolean success) {
        // A successful drop uses the base handling, while a failed one puts the dragged view back
        // at its original position.
        return success ? super.addViewOnDrop(dropItemInfo, success) : mLayout.reAddDragViewAtOriginalPosition(mDragShadow, dropItemInfo, mChildDragView);
    }
    
    @Override
    protected void trackItemDropped(DropTarget.DragObject dragObject) {
        // The cast relies on acceptDrop having allowed only type 5001 items.
        TapestryInfo tap = (TapestryInfo) dragObject.dragInfo;
        AnalyticsHelper.onTapestryMove(mLauncher, tap.guid, tap.title,
                dragObject.itemDragLevel, LauncherModel.getCurrentLevelsDeep());
    }

    @Override
    protected ImageView createDragShadowView() {
        LayoutInflater inflater = LayoutInflater.from(mLauncher);
        // The container is passed as parent only for layout params; the inflated view is not
        // attached.
        return (ImageView) inflater.inflate(R.layout.tapestry_spine_shadow, mLayout, false);
    }
    
    private void updateDragShadowOutline(DropTarget.DragObject dragObject) {
        // Update the drag outline for the new shadow view size.
        TapestryInfo tapestryInfo = (TapestryInfo) dragObject.dragInfo;
        // The outline height comes from the tapestry's height index, while the width stays the
        // dragged child view's layout width.
        int height = TapestrySpineView.getSpineHeightForHeightIndex(mLauncher, tapestryInfo.getHeightIndex());
        dragObject.dragOutline = DragHelper.createTapestryDragShadow(mChildDragView.getLayoutParams().width,
                height, mLauncher.getResources());
    }
}
