/*
 * Shows a menu of rows built around PocketHelper and, on request, a second copy of itself holding
 * an explanation page. The initial instance prefetches a token and lists learn-more, launch and
 * help rows. Tapping learn-more restarts this activity with layout value 1, whose setupUI hides
 * the image and CTA, inserts the explanation layout at the top of the table and leaves out the
 * learn-more row.
 */
package com.garridex.launcher.fte;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.garridex.launcher.R;
import com.garridex.launcher.helpers.PocketHelper;

import java.util.ArrayList;

public class InteractivePocketJIT extends ParentJIT {

    public static final String INTERACTIVE_JIT_LAYOUT = "INTERACTIVE_JIT_LAYOUT";
    public static final int INTERACTIVE_JIT_INITIAL_LAYOUT = 0;
    /**
     * These order constants tag the rows and are matched in onOptionClicked.
     * INTERACTIVE_JIT_LEARN_MORE is a separate layout value sent in the extra, so
     * LEARN_MORE_OPTION_ORDER (0) and layout 1 must not be confused.
     */
    public static final int INTERACTIVE_JIT_LEARN_MORE_OPTION_ORDER = 0;
    public static final int INTERACTIVE_JIT_LAUNCH_POCKET_OPTION_ORDER = 1;
    public static final int INTERACTIVE_JIT_HELP_OPTION_ORDER = 2;
    private static final int INTERACTIVE_JIT_LEARN_MORE = 1;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle b = getIntent().getExtras();
        // The value -1 is kept only when the intent has no extras at all; extras without the key
        // give 0 from getInt, so they count as the initial layout and trigger the prefetch.
        int layout = -1;
        if (b != null) {
            layout = b.getInt(INTERACTIVE_JIT_LAYOUT);
        }
        // Set before setupUI so that ParentJIT finds the table its helpers use.
        setContentView(R.layout.interactive_jit_main_dialog);
        if (layout == INTERACTIVE_JIT_INITIAL_LAYOUT) {
            PocketHelper.prefetchToken(getApplicationContext());
        }
        setupUI(layout);
    }

    private void setupUI(int message) {
        setJitImage(R.drawable.pocketfte);
        // Rows are added before the learn-more view is inserted at index 0, so that view ends up
        // above them.
        addPocketOptions(message);
        // setCtaText makes the CTA visible; for learn-more it is hidden again a few lines below.
        setCtaText(R.string.pocket_flyover_message);
        setSliderTitle(R.string.pocket_flyover_title);
        if (message == INTERACTIVE_JIT_LEARN_MORE) {
            setCtaVisibility(View.GONE);
            setJitImage(0);
            this.addViewToPosition(R.layout.interactive_pocket_jit_learn_more, 0);
            final TextView pocketMessage = (TextView) findViewById(R.id.pocketMessage);
            pocketMessage.setText(Html.fromHtml(getString(R.string.pocket_flyover_text)));
        }
    }

    private void addPocketOptions(int message) {
        final ArrayList<FteOption> options = new ArrayList<FteOption>();
        //Don't add "Learn More" CTA if the Learn More view is being shown
        if (message != INTERACTIVE_JIT_LEARN_MORE) {
            options.add(new FteOption(R.drawable.fpo, R.string.pocket_flyover_learn_more, INTERACTIVE_JIT_LEARN_MORE_OPTION_ORDER));
        }
        options.add(new FteOption(R.drawable.pocketclick, R.string.pocket_flyover_open_pocket, INTERACTIVE_JIT_LAUNCH_POCKET_OPTION_ORDER, false));
        options.add(new FteOption(R.drawable.qmark, R.string.pocket_flyover_questions_ask_kobo, INTERACTIVE_JIT_HELP_OPTION_ORDER, false));

        addOption(options);
    }

    @Override
    public void onOptionClicked(int order) {
        switch (order) {
            case INTERACTIVE_JIT_LEARN_MORE_OPTION_ORDER:
                Intent i = new Intent(this, InteractivePocketJIT.class);
                i.putExtra(INTERACTIVE_JIT_LAYOUT, INTERACTIVE_JIT_LEARN_MORE);
                startActivityForResult(i, 100);
                break;
            case INTERACTIVE_JIT_LAUNCH_POCKET_OPTION_ORDER:
                PocketHelper.launchPocketApp(this);
                // After the launch, cascadeFinish from the base class closes this screen.
                cascadeFinish();
                break;
            case INTERACTIVE_JIT_HELP_OPTION_ORDER:
                startKoboHelp();
                break;
        }
    }
}
