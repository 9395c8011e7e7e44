/*
 * Item that holds an ordered list of shortcuts and notifies registered listeners whenever one is
 * added or removed. It can't be selected or be a hero item, and unbinding drops every listener.
 */
package com.garridex.launcher.item;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.ShortcutInfo;

import java.util.ArrayList;

public class AppBarInfo extends ItemInfo {

    ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();
    ArrayList<AppBarListener> listeners = new ArrayList<AppBarListener>();

    public AppBarInfo() {
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPBAR;
        spanX = -1;
        spanY = -1;
    }

    @Override
    public String toString() {
        return "AppBarInfo(contentNum=" + contents.size() + ") " + super.toString();
    }

    /**
     * Returns the live list; changes made through it skip listener notification.
     */
    public ArrayList<ShortcutInfo> getContents() {
        return contents;
    }

    public void add(ShortcutInfo item) {
        contents.add(item);

        // Walking from the end lets a listener remove itself during its callback without any
        // remaining listener being skipped.
        for(int i = listeners.size()-1; i >=0; i--) {
            listeners.get(i).onAdd(item);
        }
    }

    public void remove(ShortcutInfo item) {
        // Removes the first equal entry; listeners are told even if the item was not present.
        contents.remove(item);

        for(int i = listeners.size()-1; i >=0; i--) {
            listeners.get(i).onRemove(item);
        }
    }

    public void addListener(AppBarListener listener){
        listeners.add(listener);
    }

    public void removeListener(AppBarListener listener){
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void unbind() {
        super.unbind();
        listeners.clear();
    };

    @Override
    public boolean canBeHeroItem() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    public static interface AppBarListener {

        public void onAdd(ShortcutInfo item);
        public void onRemove(ShortcutInfo item);

    }

}
