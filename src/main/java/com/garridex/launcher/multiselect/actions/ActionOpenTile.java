/*
 * Opens a flow tile through the launcher's flow adapter; enabled only for a FlowTile item, and the
 * adapter call takes no arguments, so nothing from the selection is passed to it.
 */
package com.garridex.launcher.multiselect.actions;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

/**
 * Action for opening a single tile in the flow view.
 */
public class ActionOpenTile extends SingleItemAction {

    @Override
    protected boolean isEnabledForItem(MultiSelectable multiSelectable) {
        return multiSelectable instanceof FlowTile;
    }

    @Override
    protected void executeAction(Launcher launcher, MultiSelectManager multiSelectManager) {
        launcher.getFlowAdapter().executeOpenTile();
    }
}
