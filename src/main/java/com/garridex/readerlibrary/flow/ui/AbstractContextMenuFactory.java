/*
 * Shows a context menu for a flow tile in the host's own style. FlowAdapter hands it the menu's
 * title and item labels; the factory reports the picked label and its index to the listener.
 */
package com.garridex.readerlibrary.flow.ui;

public abstract class AbstractContextMenuFactory {

    public interface OnItemSelectedListener {
        void onItemSelected(String item, int index);
    }

    public abstract void showContextMenu(OnItemSelectedListener listener, String title, String... items);
}
