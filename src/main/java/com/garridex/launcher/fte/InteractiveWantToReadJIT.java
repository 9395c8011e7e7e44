/*
 * Shows a single three-step guide screen whose button is wired to the webstore intent from
 * IntentContract. It never adds option rows through addOption, so onOptionClicked has nothing to
 * handle.
 */
package com.garridex.launcher.fte;

import android.os.Bundle;

import com.garridex.launcher.R;
import com.garridex.readerlibrary.external.IntentContract;

import java.util.ArrayList;

public class InteractiveWantToReadJIT extends ParentJIT {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interactive_jit_main_dialog);
        setupInitialView();
    }

    private void setupInitialView() {
        // The title is written into the header of the main dialog layout before the subdialog view
        // replaces the whole content.
        setSliderTitle(R.string.interactive_want_to_read_jit_header_title);
        final ArrayList<FteOption> options = new ArrayList<FteOption>();
        // The steps use the two-argument FteOption, so they carry no order for the row click path.
        options.add(new FteOption(R.drawable.interactive_jit_want_to_read1, R.string.interactive_pinning_jit_dialog_want_to_read1));
        options.add(new FteOption(R.drawable.interactive_jit_want_to_read2, R.string.interactive_pinning_jit_dialog_want_to_read2));
        options.add(new FteOption(R.drawable.interactive_jit_want_to_read3, R.string.interactive_want_to_read_jit_dialog3));
        final InteractiveJITSubdialogView subdialog = new InteractiveJITSubdialogView(this, options, getString(R.string.interactive_want_to_read_jit_header_title), getString(R.string.interactive_want_to_read_jit_cta));
        getString(R.string.interactive_pinning_jit_dialog_want_to_read_go_to_kobo_store);
        setContentView(subdialog);
        subdialog.setupListener(IntentContract.createLaunchWebstoreBooksIntent(), this);
    }

    @Override
    protected void onOptionClicked(int order) {
        //do nothing
    }
}
