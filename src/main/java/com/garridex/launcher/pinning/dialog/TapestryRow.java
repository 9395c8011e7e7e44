/*
 * One tapestry of the pinning dialog's tree: its guid, its title, how far the list indents it and
 * how deep it lies in the tapestry tree (0 for the root, 1 for a tapestry in the root, and so on,
 * as LauncherModel.getCurrentLevelsDeep counts).
 */
package com.garridex.launcher.pinning.dialog;

public class TapestryRow {

    private final String mId;
    private final String mTitle;
    private final int mLevel;
    private final int mTapestryLevel;

    public TapestryRow(String id, String title, int level, int tapestryLevel) {
        mId = id;
        mTitle = title;
        mLevel = level;
        mTapestryLevel = tapestryLevel;
    }

    /** The tapestry's guid. */
    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Indentation level in the list; the top rows shown are level 0. */
    public int getLevel() {
        return mLevel;
    }

    /** Depth of the tapestry in the tree, the root being 0. */
    public int getTapestryLevel() {
        return mTapestryLevel;
    }
}
