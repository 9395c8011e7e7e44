/*
 * A TextView that can hide its text during a drag by saving it and showing an empty string, then
 * restore the saved text when made visible again.
 */
package com.garridex.launcher.drag.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garridex.launcher.drag.DragHelper;

public class DraggableTextView extends TextView implements DragHelper.DragDrawableView {

    private boolean mTextVisible = true;
    private CharSequence mSavedText;

    public DraggableTextView(Context context) {
        super(context);
    }

    public DraggableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTextVisible(boolean visible) {
        // The change guard keeps a second hide from saving the empty string over the real text.
        if (visible != mTextVisible) {
            mTextVisible = visible;
            if (visible) {
                setText(mSavedText);
            } else {
                mSavedText = getText();
                setText("");
            }
            invalidate();
        }
    }

}
