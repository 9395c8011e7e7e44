/*
 * A BaseDialog whose footer holds an OK (positive) and a Cancel (negative) button; the body comes
 * from the layout the caller names, e.g. arl__two_button_text_entry for a text field.
 */
package com.garridex.readerlibrary.dialog;

import android.content.Context;

import com.garridex.readerlibrary.R;

public class TwoButtonDialog extends BaseDialog {

    public TwoButtonDialog(Context context, int bodyLayout) {
        super(context, 0, bodyLayout, R.layout.arl__two_button_footer);
    }
}
