/*
 * Base for tapestry title views: it binds a TapestryInfo as the view's tag, sends title and
 * item-count changes to abstract setters that subclasses implement, and opens a rename dialog on
 * long click. Titles are always rebuilt from the tag through TranslationHelper, so setTapestryInfo
 * must run before onTitleChange can show anything. Renaming is offered only when multi-select is
 * inactive, the tag holds a tapestry, and bit 0x20 of its status is clear.
 */
package com.garridex.launcher.tapestry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.android.launcher2.ItemInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.helpers.RenameTapestryHelper;
import com.garridex.launcher.helpers.TranslationHelper;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.multiselect.MultiSelectManager;

/**
 * The base class for tapestry title.
 * Sets the tapestry info and handles the click and long click events for showing rename dialog.
 * Has the defined interfaces for the children to implement (TapestryInfo.TapestryChangeListener to handle changes in tapestry info).
 */
public abstract class TapestryBaseTitleView extends LinearLayout implements TapestryInfo.TapestryChangeListener, View.OnLongClickListener {

    private Launcher mLauncher;

    public TapestryBaseTitleView(Context context) {
        super(context);
        init(context);
    }

    public TapestryBaseTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TapestryBaseTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The context is cast to Launcher, so these views must be created with the Launcher
        // activity as their context.
        mLauncher = (Launcher)context;
    }

    protected Launcher getLauncher() {
        return mLauncher;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Set the tapestry title
     * @param title the tapestry raw title string, need to translate for our special cases: INBOX and SHELF
     */
    public void onTitleChange(String title) {
        //Translate the title first and then set it
        setTapestryTitle(TranslationHelper.getTapestryTitle(getContext(), (TapestryInfo) this.getTag()));
    }

    public void onItemCountChange(int newSize){
        setItemCount(newSize);
    }

    public void onHeroItemChange(ItemInfo heroItem){
        // Not used now
    }

    @Override
    public void onHeightIndexChange(int heightIndex) {}

    @Override
    public boolean onLongClick(View v) {
        // launch rename dialog
        return launchRenameDialog(v);
    }

    /**
     * Attach tapestry info with this view. listen to the tapestry change here.
     * Set the appropriate title by translating titles when needed
     * @param tapestry Tapestry info
     */
    public void setTapestryInfo(TapestryInfo tapestry) {
        //translate tapestry title here
        setTapestryTitle(TranslationHelper.getTapestryTitle(getContext(), tapestry));
        // The translated title is built from the argument before the tag is set, so
        // setTapestryTitle never reads a stale tag here.
        this.setTag(tapestry);
        this.setItemCount(tapestry.childItemCount);
    }

    public abstract void setTapestryTitle(String title);
    public abstract void setItemCount(int count);

    /**
     * Launch the rename dialog for tapestry
     * @param v The view that triggered the rename
     */
    protected boolean launchRenameDialog(View v) {
        // Returns true only when the dialog is shown, so a long click is consumed only then and
        // otherwise passes on.
        final MultiSelectManager multiselectMgr = mLauncher.getMultiSelectManager();
        if (!multiselectMgr.isActive()) {
            final TapestryInfo model = (TapestryInfo)this.getTag();
            //if the tapestry is considered system, don't allow to actually launch
            if (model != null && (model.status & 0x20) == 0) {
                // A JIT event check on the wall runs just before the dialog opens.
                mLauncher.getWall().checkAndTrackJITEvent();
                RenameTapestryHelper.createDialogRenameTapestry(this.getContext(), model).show();
                return true;
            }
        }
        return false;
    }

}
