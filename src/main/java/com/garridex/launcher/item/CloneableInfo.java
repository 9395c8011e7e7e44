/*
 * Lets an item produce its own copy as a new ItemInfo.
 */
package com.garridex.launcher.item;

import com.android.launcher2.ItemInfo;

/**
 * If a class implements this interface, its instances can be cloned.
 */
public interface CloneableInfo {
    public ItemInfo clone();
}
