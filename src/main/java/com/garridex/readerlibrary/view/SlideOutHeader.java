/*
 * Title bar of a slide-out screen: the screen's title and a close button that finishes the
 * activity hosting the header (which then slides out through its window animation).
 */
package com.garridex.readerlibrary.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.R;

public class SlideOutHeader extends LinearLayout {

    private final TextView mTitle;

    public SlideOutHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        if (getBackground() == null) {
            setBackgroundResource(R.color.arl__header_bar_black);
        }
        LayoutInflater.from(context).inflate(R.layout.arl__slideout_header_layout, this, true);
        mTitle = (TextView) findViewById(R.id.title);
        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
