/*
 * A table layout that fills the interactive_jit_sub_dialog layout with a title, three option rows
 * built from FteOption entries and a button labeled buttonName. The owning ParentJIT supplies the
 * context and handles the help link. The button does nothing until setupListener or
 * setupListenerToLaunchApp gives it a click action. Options with a nonzero description icon have
 * that icon drawn in place of a "%s" in their text.
 */
package com.garridex.launcher.fte;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garridex.launcher.R;

import java.util.ArrayList;

public class InteractiveJITSubdialogView extends TableLayout {
    /**
     * Exactly this many rows are built, so options must hold at least three entries; any extra
     * entries are ignored.
     */
    private static int NUMBER_OF_ITEMS = 3;
    private TextView mButton;

    public InteractiveJITSubdialogView(final ParentJIT parentJIT, ArrayList<FteOption> options,
            String title, String buttonName) {
        super(parentJIT);

        // Inflating must come before the lookups, since mButton and the content views come from
        // this layout.
        inflate(parentJIT, R.layout.interactive_jit_sub_dialog, this);
        mButton = (TextView) findViewById(R.id.interactive_jit_btn);
        setContent(title, options, buttonName);

        View helpLink = findViewById(R.id.interactive_jit_help_link);
        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentJIT.startKoboHelp();
            }
        });
    }

    private void setContent(String title, ArrayList<FteOption> options, String buttonName) {
        TextView titleTv = (TextView) findViewById(R.id.interactive_jit_header_title);
        titleTv.setText(title);

        for (int i = 0; i < NUMBER_OF_ITEMS; i++) {
            FteOption option = options.get(i);
            // Each row is inflated without attaching, so it can be added to the inner container
            // rather than to this table.
            LinearLayout item = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.interactive_jit_sub_dialog_item, this, false);

            LinearLayout container = (LinearLayout) findViewById(
                    R.id.interactive_jit_subdialog_container);
            ImageView thumbnail = (ImageView) item
                    .findViewById(R.id.interactive_jit_subdialog_thumbnail);
            thumbnail.setImageResource(option.getImageId());
            TextView description = (TextView) item
                    .findViewById(R.id.interactive_jit_subdialog_description);
            description.setText(option.getDescription());
            if (option.getDescriptionIcon() != 0) {
                setImageForTextView(description, option.getDescriptionIcon());
            }

            container.addView(item);

            // The last row gets a right margin on its description and loses its divider, so no
            // line trails after the final item.
            if (i == (NUMBER_OF_ITEMS - 1)) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) description.getLayoutParams();
                params.rightMargin = getContext().getResources()
                        .getDimensionPixelOffset(R.dimen.interactive_pinning_jit_layout_margin_right);

                View divider = item.findViewById(R.id.interactive_jit_divider);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
        }
        mButton.setText(buttonName);
    }

    /**
     * The click asks the package manager for that package's launch intent and starts it.
     */
    public void setupListenerToLaunchApp(final String packageName) {
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = getContext().getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Unlike the package form, this form also calls cascadeFinish on the parent after starting the
     * intent.
     */
    public void setupListener(final Intent intent, final ParentJIT parentJit) {
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getContext().startActivity(intent);
                parentJit.cascadeFinish();
            }
        });
    }

    private void setImageForTextView(TextView description, int iconId) {
        String descriptionText = description.getText().toString();
        // The description text must contain "%s", and the image span replaces exactly those two
        // characters. For "Tap %s to search", start is 4 and the span covers 4 to 6.
        int start = descriptionText.indexOf("%s");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(descriptionText);
        Bitmap thumbnail = BitmapFactory.decodeResource(getResources(), iconId);
        stringBuilder.setSpan(new ImageSpan(getContext(), thumbnail), start, start + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        description.setText(stringBuilder, TextView.BufferType.SPANNABLE);
    }

}
