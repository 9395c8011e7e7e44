/*
 * Told by CreateTapestryDialog how it closed: with the tapestry it created and that tapestry's
 * depth in the tree (the root being 0), or cancelled.
 */
package com.garridex.launcher.pinning.dialog;

import com.garridex.launcher.item.TapestryInfo;

public interface TapestryCreateListener {
    public void onTapestryCreate(TapestryInfo tapestryInfo, int depthLevel);
    public void onCancel();
}
