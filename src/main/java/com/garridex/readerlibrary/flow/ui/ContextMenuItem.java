/*
 * One entry of a flow tile's context menu: the label shown and the intent run when it is picked,
 * with the intent type that says how to launch it (see FlowAdapter.launchIntent).
 */
package com.garridex.readerlibrary.flow.ui;

import android.content.Intent;

public class ContextMenuItem {

    private final String mTitle;
    private final Intent mIntent;
    private final int mIntentType;

    public ContextMenuItem(String title, Intent intent, int intentType) {
        mTitle = title;
        mIntent = intent;
        mIntentType = intentType;
    }

    public String getTitle() {
        return mTitle;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public int getIntentType() {
        return mIntentType;
    }
}
