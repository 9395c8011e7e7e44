/*
 * Builds a long-press context menu dialog whose buttons come from Option entries.
 * createContextMenu inflates the layout, adds one button per Option through setItems, wraps it in
 * an AlertDialog and then hands that dialog back to the layout. A shared click listener runs the
 * chosen Option's Runnable and then dismisses the dialog through DialogManager. The returned
 * dialog is registered with DialogManager but not shown.
 */
package com.garridex.launcher.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garridex.launcher.DialogManager;
import com.garridex.launcher.R;

public class ContextMenuLayout extends LinearLayout {

    /**
     * Set by setDialog once the dialog exists. While it is null, a click runs the action without
     * dismissing anything.
     */
    private Dialog mOwnerDialog;
    private Option[] mOptions;

    public ContextMenuLayout(Context context) {
        super(context);
    }

    public ContextMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setItems(Option... options) {
        Context context = getContext();
        mOptions = options;

        boolean hideLastSeparator = false;
        for (Option option : mOptions) {
            hideLastSeparator = true;
            inflate(context, R.layout.popup_window_long_press_option, this);
            // Each inflation appends to this layout, and the code takes the button as the
            // second-to-last child. The option layout must therefore add exactly a Button followed
            // by one more view.
            Button newButton = (Button) getChildAt(getChildCount() - 2);
            // textId stays 0 when the String constructor was used, so the plain text is shown
            // instead.
            if (option.textId != 0) {
                newButton.setText(option.textId);
            } else {
                newButton.setText(option.text);
            }
            newButton.setTag(option);
            newButton.setOnClickListener(mClickListener);
        }

        // This is true only when at least one option was added, so an empty menu hides nothing.
        // Otherwise the trailing view after the final button is hidden.
        if (hideLastSeparator) {
            getChildAt(getChildCount() - 1).setVisibility(View.GONE);
        }
    }

    private void setDialog(AlertDialog ownerDialog) {
        mOwnerDialog = ownerDialog;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // setItems stored the Option as the button's tag. Its action runs before the dialog is
            // removed.
            Option option = (Option) v.getTag();
            if (option != null && option.onClickRunnable != null) {
                option.onClickRunnable.run();
            }
            if (mOwnerDialog != null) {
                DialogManager.removeDialogAndDismiss(mOwnerDialog);
            }
        }
    };

    public static class Option {

        public int textId;
        public String text;
        public Runnable onClickRunnable;

        public Option(int textId, Runnable onClickRunnable) {
            this.textId = textId;
            this.onClickRunnable = onClickRunnable;
        }

        public Option(String text, Runnable onClickRunnable) {
            this.text = text;
            this.onClickRunnable = onClickRunnable;
        }
    }

    public static Dialog createContextMenu(Context context,
            Option... options) {
        // The inflated root must be a ContextMenuLayout or this cast fails.
        ContextMenuLayout menu = (ContextMenuLayout) View.inflate(context, R.layout.popup_window_long_press, null);
        menu.setItems(options);

        AlertDialog longPressDialog = new AlertDialog.Builder(context).setView(menu).create();
        // This must come after create so the click listener has a dialog to dismiss.
        menu.setDialog(longPressDialog);
        longPressDialog.setCanceledOnTouchOutside(true);

        DialogManager.addDialog(longPressDialog);
        return longPressDialog;
    }
}
