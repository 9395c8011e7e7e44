/*
 * An activity built on ParentJIT that presents four options for finding books: search, browse,
 * store home and help. onCreate sets the dialog layout, the image and the slider title, then hands
 * the options to addOption. Taps come back through onOptionClicked with a value that is matched
 * against the same order constants, so each constant both positions an option and identifies it.
 */
package com.garridex.launcher.fte;

import android.os.Bundle;

import com.garridex.launcher.R;
import com.garridex.readerlibrary.external.IntentContract;

import java.util.ArrayList;

public class InteractiveBooksJIT extends ParentJIT {
    
    /**
     * Each value is both the option's order and the key onOptionClicked switches on, so the values
     * must stay distinct.
     */
    private static final int INTERACTIVE_JIT_BOOKS_SEARCH_ORDER = 0;
    private static final int INTERACTIVE_JIT_BOOKS_BROWSE_ORDER = 1;
    private static final int INTERACTIVE_JIT_BOOKS_STORE_HOME_ORDER = 2;
    private static final int INTERACTIVE_JIT_BOOKS_HELP_ORDER = 3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interactive_jit_main_dialog);
        
        setJitImage(R.drawable.booksfte);
        
        setupInitialView();
    }
    
    private void setupInitialView(){
        addPinningOptions();
        setSliderTitle(R.string.interactive_books_jit_header_title);
    }
    
private void addPinningOptions() {
        
        ArrayList<FteOption> options = new ArrayList<FteOption>();
        // All four options pass false, so none of them shows an arrow.
        options.add(new FteOption(R.drawable.interactive_books_jit_search_icon, 
                R.string.books_flyover_search,
                INTERACTIVE_JIT_BOOKS_SEARCH_ORDER, false));
        options.add(new FteOption(R.drawable.interactive_books_jit_browser_icon,
                R.string.books_flyover_browse, 
                INTERACTIVE_JIT_BOOKS_BROWSE_ORDER, false));
        options.add(new FteOption(R.drawable.interactive_books_jit_store_home_icon, 
                R.string.books_flyover_store_home, 
                INTERACTIVE_JIT_BOOKS_STORE_HOME_ORDER, false));
        options.add(new FteOption(R.drawable.qmark,
                R.string.pocket_flyover_questions_ask_kobo, 
                INTERACTIVE_JIT_BOOKS_HELP_ORDER, false));
        addOption(options);
    }
    
    @Override
    public void onOptionClicked(int option) {
        switch (option) {
            // Search and store home both open the general webstore intent; only browse goes to the
            // books section.
            case INTERACTIVE_JIT_BOOKS_SEARCH_ORDER:
                startActivity(IntentContract.createLaunchWebstoreIntent());
                break;
            case INTERACTIVE_JIT_BOOKS_BROWSE_ORDER:
                startActivity(IntentContract.createLaunchWebstoreBooksIntent());
                break;
            case INTERACTIVE_JIT_BOOKS_STORE_HOME_ORDER:
                startActivity(IntentContract.createLaunchWebstoreIntent());
                break;
            case INTERACTIVE_JIT_BOOKS_HELP_ORDER:
                startKoboHelp();
                break;
            // Unknown values are ignored.
            default:
                break;
        }
    }

}
