/*
 * The all-apps pane: a tab host whose Apps and Widgets tabs both show the one
 * AppsCustomizePagedView (apps_customize_pane_content), switching what it lists.
 */
package com.android.launcher2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import com.garridex.launcher.R;

/**
 * Both tabs hand out the same AppsCustomizePagedView instance; switching tabs only changes what
 * that view lists.
 */
public class AppsCustomizeTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private static final String APPS_TAB_TAG = "APPS";
    private static final String WIDGETS_TAB_TAG = "WIDGETS";

    private AppsCustomizePagedView mContent;

    public AppsCustomizeTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setup must run before addTab, because this TabHost is inflated from layout and not
        // hosted by a TabActivity.
        setup();
        mContent = (AppsCustomizePagedView) findViewById(R.id.apps_customize_pane_content);
        // The factory returns the one shared view for every tag.
        TabContentFactory contentFactory = new TabContentFactory() {
            public View createTabContent(String tag) {
                return mContent;
            }
        };
        addTab(newTabSpec(APPS_TAB_TAG).setIndicator(getContext().getString(R.string.all_apps_button_label))
                .setContent(contentFactory));
        addTab(newTabSpec(WIDGETS_TAB_TAG).setIndicator(getContext().getString(R.string.widgets_tab_label))
                .setContent(contentFactory));
        // The listener is set after the tabs are added, so no change is reported while they are
        // created. The view's own default of Applications matches the Apps tab, which is added
        // first.
        setOnTabChangedListener(this);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Any tag other than WIDGETS selects the app list.
        mContent.setContentType(WIDGETS_TAB_TAG.equals(tabId)
                ? AppsCustomizePagedView.ContentType.Widgets : AppsCustomizePagedView.ContentType.Applications);
    }
}
