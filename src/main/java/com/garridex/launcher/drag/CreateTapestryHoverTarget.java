/*
 * Acts as the drop target behind the create-tapestry view: dropping an item starts a new-tapestry
 * flow with no hovered item, and during drags of accepted types it switches the view's text. It
 * registers as a drag listener only while its view is attached, so drag start and end events reach
 * it only then.
 */
package com.garridex.launcher.drag;

import android.view.View;

import com.android.launcher2.DragController;
import com.android.launcher2.DragSource;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.tapestry.view.CreateTapestryView;

public class CreateTapestryHoverTarget extends HoverTarget implements DragController.DragListener {
    private CreateTapestryView mCreateTapestryView;

    public CreateTapestryHoverTarget(Launcher launcher, CreateTapestryView createTapestryLayout) {
        super(launcher);
        this.mCreateTapestryView = createTapestryLayout;
    }

    @Override
    public void onDrop(DropTarget.DragObject dragObject) {
        CreateTapestryFlowController flowController = new CreateTapestryFlowController(
                getLauncher(), this, dragObject);
        flowController.start();
    }

    @Override
    protected boolean canHover(DropTarget.DragObject dragObject) {
        // Rejects hover for tapestry items and accepts every other type.
        return dragObject.dragInfo.itemType != LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY;
    }

    @Override
    public void onDragStart(DragSource source, ItemInfo info, int dragAction) {
        // Uses the same type check as canHover, so the text changes only for drags this target
        // accepts.
        if(info.itemType != LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY){
            mCreateTapestryView.setText(
                    getLauncher().getWall().onRootTapestry(), true);
        }
    }

    @Override
    public void onDragEnd() {
        // Resets the text on every drag end, including drags that never changed it.
        mCreateTapestryView.setText(getLauncher().getWall().onRootTapestry(), false);
    }

    @Override
    public void onViewAttachedToWindow(View v){
        super.onViewAttachedToWindow(v);
        getLauncher().getDragController().addDragListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View v){
        super.onViewDetachedFromWindow(v);
        getLauncher().getDragController().removeDragListener(this);
    }
}
