/*
 * An activity built on ParentJIT that offers three options for magazines: search, browse the
 * store, and help. onCreate sets the layout, then the image, the slider title and the options.
 * onOptionClicked maps the clicked value back through the order constants to a webstore intent or
 * to the help screen.
 */
package com.garridex.launcher.fte;

import android.os.Bundle;

import com.garridex.launcher.R;
import com.garridex.readerlibrary.external.IntentContract;

import java.util.ArrayList;

public class InteractiveMagazineJIT extends ParentJIT {

    /**
     * Each constant is both the option's order and its click key. They are declared out of order,
     * but their values still run 0, 1, 2 in the order the options are added.
     */
    private static final int INTERACTIVE_JIT_MAGAZINE_SEARCH_ORDER = 0;
    private static final int INTERACTIVE_JIT_MAGAZINE_HELP_ORDER = 2;
    private static final int INTERACTIVE_JIT_MAGAZINE_BROWSE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interactive_jit_main_dialog);

        setupInitialView();
    }    
    
    private void setupInitialView() {
        setJitImage(R.drawable.magazinesfte);
        setSliderTitle(R.string.interactive_magazine_jit_header_title);
        addPinningOptions();
    }

    private void addPinningOptions() {        
        ArrayList<FteOption> options = new ArrayList<FteOption>();
        // The three-argument constructor leaves the arrow shown on each option.
        options.add(new FteOption(R.drawable.interactive_books_jit_search_icon,
                R.string.interactive_magazine_jit_search, INTERACTIVE_JIT_MAGAZINE_SEARCH_ORDER));
        options.add(new FteOption(R.drawable.interactive_books_jit_store_home_icon,
                R.string.interactive_magazine_jit_browse_store, INTERACTIVE_JIT_MAGAZINE_BROWSE));
        options.add(new FteOption(R.drawable.qmark, R.string.pocket_flyover_questions_ask_kobo,
                INTERACTIVE_JIT_MAGAZINE_HELP_ORDER));
        addOption(options);
    }

    @Override
    public void onOptionClicked(int option) {
        switch (option) {
        // Search opens the general webstore, while browse opens its magazines section.
        case INTERACTIVE_JIT_MAGAZINE_SEARCH_ORDER:
            startActivity(IntentContract.createLaunchWebstoreIntent());
            break;
        case INTERACTIVE_JIT_MAGAZINE_HELP_ORDER:
            startKoboHelp();
            break;
        case INTERACTIVE_JIT_MAGAZINE_BROWSE:
            startActivity(IntentContract.createLaunchWebstoreMagazinesIntent());
            break;
        default:
            break;
        }
    }
}
