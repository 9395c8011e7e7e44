/*
 * A dialog in three stacked parts from arl__base_dialog: a header with a title, a body inflated from
 * a layout, and a footer of buttons inflated from a footer layout. getButton maps DialogInterface's
 * button ids to the footer's buttons (positive btn_done, neutral btn_neutral, negative btn_cancel).
 * Until a caller sets its own listener, the negative button cancels the dialog.
 */
package com.garridex.readerlibrary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garridex.readerlibrary.R;

public class BaseDialog extends Dialog {

    private final ViewGroup mBodyContainer;

    public BaseDialog(Context context, int themeResId, int bodyLayout, int footerLayout) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.arl__base_dialog);
        // The layout draws its own background, so the window's frame is made invisible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        mBodyContainer = (ViewGroup) findViewById(R.id.body_container);
        inflater.inflate(bodyLayout, mBodyContainer, true);
        inflater.inflate(footerLayout, (ViewGroup) findViewById(R.id.footer_container), true);

        Button negative = getButton(BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }
    }

    public void setHeaderTitle(String title) {
        ((TextView) findViewById(R.id.header_title)).setText(title);
    }

    public ViewGroup getBodyContainer() {
        return mBodyContainer;
    }

    /**
     * Returns null when the footer has no button for that id.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
            case BUTTON_POSITIVE:
                return (Button) findViewById(R.id.btn_done);
            case BUTTON_NEUTRAL:
                return (Button) findViewById(R.id.btn_neutral);
            case BUTTON_NEGATIVE:
                return (Button) findViewById(R.id.btn_cancel);
            default:
                return null;
        }
    }
}
