/*
 * Header title for an expanded tapestry. Only the title text reacts to touch, and both its click
 * and long click open the rename dialog through the base class. The text is disabled for
 * tapestries whose status has bit 0x20 set, matching the check in launchRenameDialog.
 */
package com.garridex.launcher.tapestry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;

/**
 * A LinearLayout controlling expanded view of a tapestry, usually displayed at the top of the container.
 * It retrieves tapestry information from the TapestryInfo reference present in its tag
 */
public class TapestryMainTitleView extends TapestryBaseTitleView implements View.OnClickListener {

    protected TextView mTitleText;

    public TapestryMainTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TapestryMainTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public TapestryMainTitleView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain a TextView with id mainTitleText, otherwise the
        // listener calls below throw.
        mTitleText = (TextView)findViewById(R.id.mainTitleText);
        // At tapestry main page, only the tapestry title has interaction for rename purpose.
        mTitleText.setOnLongClickListener(this);
        mTitleText.setOnClickListener(this);
    }


    public void onVisibilityChange(boolean isVisible) {}

    @Override
    public void setTapestryInfo(TapestryInfo tapestry) {
        super.setTapestryInfo(tapestry);
        //if the tapestry is system, don't allow to call rename
        mTitleText.setEnabled(tapestry != null && (tapestry.status & 0x20) == 0);
    }

    @Override
    public void setTapestryTitle(String title) {
        mTitleText.setText(title);
    }

    @Override
    public void setItemCount(int count) {
        // No count text in the main title.
    }

    @Override
    public void onNumeralIndicatorChange(int newIndicatorValue) {}

    @Override
    public void onClick(View v) {
        // The return value is not needed here, because a click consumes the event whether or not
        // the dialog opens.
        launchRenameDialog(v);
    }
}
