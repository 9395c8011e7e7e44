/*
 * Base for the guide activities. It keeps a reference to the table in the current layout and
 * offers helpers that fill it with option rows, an image, a CTA and extra views. Each row is
 * tagged with its option's order and uses this activity as its click listener, so a tap comes back
 * through onClick to the subclass's onOptionClicked. Subclasses must call setContentView(int)
 * before any table helper, since that override is what sets mTable.
 */
package com.garridex.launcher.fte;

import android.content.ComponentName;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garridex.launcher.BaseSlideOutActivity;
import com.garridex.launcher.R;
import com.garridex.readerlibrary.view.SlideOutHeader;

import java.util.ArrayList;

public abstract class ParentJIT extends BaseSlideOutActivity implements View.OnClickListener {
    /**
     * Refreshed on every setContentView(int) call; the View overload leaves it unchanged.
     */
    private TableLayout mTable;
    public static final int NOT_LOGO_IMAGE = -1;
    /**
     * Written as package/class, the form ComponentName.unflattenFromString splits in
     * startKoboHelp.
     */
    public static final String INTELLIRESPONSE_COMPONENT_STRING = "com.garridex.stubs/com.garridex.stubs.KoboHelpStub";

    @Override
    public void setContentView(int layout) {
        super.setContentView(layout);
        mTable = (TableLayout) findViewById(R.id.interactive_table_container);
    }

    protected void addOption(ArrayList<FteOption> options) {
        for (int i = 0; i < options.size(); i++) {
            final FteOption option = options.get(i);
            // Inflating with the table as parent but not attached gives the row the table's layout
            // parameters; the later addView then appends it after the existing children.
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.interactive_jit_option, mTable, false);
            final TextView optionText = (TextView) layout.findViewById(R.id.jit_option_textview);
            // The option's image is drawn at its intrinsic size to the left of the text.
            optionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(option.getImageId()), null, null, null);
            optionText.setText(option.getDescription());

            // The order is stored as the tag and read back as an Integer in onClick.
            layout.setTag(option.getOrder());
            layout.setOnClickListener(this);

            // A hidden arrow is set INVISIBLE rather than GONE, so it keeps its space in the row.
            if (!option.showArrow()) {
                layout.findViewById(R.id.jit_option_arrow).setVisibility(View.INVISIBLE);
            }
            mTable.addView(layout);
        }
    }

    protected void setSliderTitle(int text) {
        final SlideOutHeader slideOutHeader = (SlideOutHeader) findViewById(R.id.interactive_jit_slideout_header);
        slideOutHeader.setTitle(getString(text));

    }

    protected void setCtaText(int text) {
        // The CTA is looked up inside the table, so it must exist in the layout last set through
        // setContentView(int).
        final LinearLayout layout = (LinearLayout) mTable.findViewById(R.id.jit_cta);

        final TextView ctaText = (TextView) layout.findViewById(R.id.jit_cta_text);
        ctaText.setText(text);
        layout.setVisibility(View.VISIBLE);
    }

    protected void setCtaVisibility(int visibility) {
        mTable.findViewById(R.id.jit_cta).setVisibility(visibility);

    }

    protected void setJitImage(int resourceId) {
        final ImageView image = (ImageView) mTable.findViewById(R.id.jit_image);
        image.setImageResource(resourceId);
        // A resource id of 0 means no image: setImageResource(0) clears it and GONE stops the view
        // from taking space.
        if (resourceId != 0) {
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only views whose tag holds an Integer, as addOption sets, may use this listener.
        int tag = (Integer) v.getTag();
        onOptionClicked(tag);
    }

    protected abstract void onOptionClicked(int order);

    protected void addViewToPosition(int layoutId, int position) {
        final View view = LayoutInflater.from(this).inflate(layoutId, mTable, false);
        // Inserts at the given index; 0 places the view before every existing child.
        mTable.addView(view, position);
    }

    protected void startKoboHelp() {
        // Explicit MAIN/LAUNCHER intent to a fixed component; on Android, startActivity throws if
        // no such component is installed.
        final Intent intent = new Intent("android.intent.action.MAIN");
        intent.setComponent(ComponentName.unflattenFromString(INTELLIRESPONSE_COMPONENT_STRING));
        intent.addCategory("android.intent.category.LAUNCHER");
        startActivity(intent);

    }
}
