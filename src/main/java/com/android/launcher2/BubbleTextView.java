/*
 * An app's view in the app bars, on the standroid and in the all-apps view: its icon above its
 * label, tagged with the item it shows. The label can be hidden (while the view is drawn for a
 * drag, or in a hotseat without text), and while multi-select mode is on the view draws the
 * selection mark over itself.
 */
package com.android.launcher2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.drag.DragHelper;
import com.garridex.launcher.multiselect.MultiSelectUtils;

public class BubbleTextView extends TextView implements DragHelper.DragDrawableView {

    private ColorStateList mVisibleTextColors;
    private boolean mTextVisible = true;
    private boolean mShowMultiSelectOverlay;

    public BubbleTextView(Context context) {
        super(context);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void applyFromShortcutInfo(ShortcutInfo info) {
        setIcon(info.getIcon(getContext().getPackageManager()));
        setText(info.title);
        setTag(info);
    }

    public void applyFromApplicationInfo(ApplicationInfo info) {
        setIcon(info.iconBitmap);
        setText(info.title);
        setTag(info);
    }

    private void setIcon(Bitmap icon) {
        Drawable drawable = new BitmapDrawable(getResources(), icon);
        int size = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        drawable.setBounds(0, 0, size, size);
        setCompoundDrawables(null, drawable, null, null);
    }

    @Override
    public void setTextVisible(boolean visible) {
        if (visible == mTextVisible) {
            return;
        }
        mTextVisible = visible;
        if (visible) {
            setTextColor(mVisibleTextColors);
        } else {
            mVisibleTextColors = getTextColors();
            setTextColor(Color.TRANSPARENT);
        }
    }

    /**
     * Drops the pressed or focused highlight at once, without its fade, so an outline drawn from
     * the view right after does not trace it.
     */
    public void clearPressedOrFocusedBackground() {
        setPressed(false);
        jumpDrawablesToCurrentState();
    }

    /** Shows or hides the selection mark to match the multi-select mode. */
    public void setMultiSelectOverlay() {
        mShowMultiSelectOverlay = ((Launcher) getContext()).getMultiSelectManager().isActive();
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mShowMultiSelectOverlay) {
            MultiSelectUtils.drawMultiSelectOverlay(this, canvas);
        }
    }
}
