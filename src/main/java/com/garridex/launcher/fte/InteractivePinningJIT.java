/*
 * Drives a two-level guided tour about pinning, run as one activity class that is started twice.
 * With no layout extra it shows a menu of six rows built by addPinningOptions. A tapped row
 * reaches onOptionClicked through ParentJIT.onClick, which maps the row's order to a layout number
 * and starts a fresh instance of this class carrying that number under INTERACTIVE_JIT_LAYOUT.
 * That instance's onCreate picks the matching switch case and replaces the screen with an
 * InteractiveJITSubdialogView of three illustrated steps, whose button is wired to an intent or a
 * package name. The help row instead opens the help component directly.
 */
package com.garridex.launcher.fte;

import android.content.Intent;
import android.os.Bundle;

import com.garridex.launcher.R;
import com.garridex.readerlibrary.external.IntentContract;

import java.util.ArrayList;

public class InteractivePinningJIT extends ParentJIT {

    /**
     * Row tags for the initial menu: addPinningOptions stores each as an option's order, and
     * onOptionClicked switches on the same values, so a row's constant here and its case there
     * must stay in step; the values 0 to 5 are each used once.
     */
    private static final int INTERACTIVE_JIT_PINNING_BOOK_COLLECTION_ORDER = 0;
    private static final int INTERACTIVE_JIT_PINNING_BROWSER_ORDER = 1;
    private static final int INTERACTIVE_JIT_PINNING_GALLERY_ORDER = 2;
    private static final int INTERACTIVE_JIT_PINNING_ALL_APPS_ORDER = 3;
    private static final int INTERACTIVE_JIT_PINNING_SHARE_ORDER = 4;
    private static final int INTERACTIVE_JIT_PINNING_HELP_ORDER = 5;
    /**
     * Layout numbers carried in the INTERACTIVE_JIT_LAYOUT extra and matched by the switch in
     * onCreate; they start at 1 because 0 is reserved for INTERACTIVE_JIT_INITIAL_LAYOUT, the menu
     * itself.
     */
    private static final int INTERACTIVE_JIT_READING_LAYOUT = 1;
    private static final int INTERACTIVE_JIT_BROWSER_LAYOUT = 2;
    private static final int INTERACTIVE_JIT_GALLERY_LAYOUT = 3;
    private static final int INTERACTIVE_JIT_ALL_APPS_LAYOUT = 4;
    private static final int INTERACTIVE_JIT_YOUTUBE_LAYOUT = 5;
    public static final int INTERACTIVE_JIT_INITIAL_LAYOUT = 0;
    /**
     * Extra key read in onCreate and written by sendIntent; InteractivePocketJIT declares the same
     * key string for its own relaunches.
     */
    public static final String INTERACTIVE_JIT_LAYOUT = "INTERACTIVE_JIT_LAYOUT";
    /**
     * Package names handed to setupListenerToLaunchApp by the browser, gallery and share
     * subdialogs.
     */
    private static final String BROWSER_PACKAGE = "com.android.browser";
    private static final String GALLERY_PACKAGE = "com.android.gallery3d";
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any ParentJIT helper runs, because ParentJIT's
        // setContentView(int) override is what finds the table those helpers write into.
        setContentView(R.layout.interactive_jit_main_dialog);

        Bundle b = getIntent().getExtras();
        // Missing extras and extras without the key both leave layout at 0, so a plain launch
        // shows the initial menu.
        int layout = INTERACTIVE_JIT_INITIAL_LAYOUT;
        if (b != null) {
            layout = b.getInt(INTERACTIVE_JIT_LAYOUT, INTERACTIVE_JIT_INITIAL_LAYOUT);
        }

        ArrayList<FteOption> options = new ArrayList<FteOption>();

        // Any value outside 0 to 5 matches no case, so the main dialog layout stays up with no
        // rows added.
        switch (layout) {
            case INTERACTIVE_JIT_INITIAL_LAYOUT:
                // The image is set while the main dialog layout is current, and setupInitialView
                // then appends the six rows after what the layout already holds.
                setJitImage(R.drawable.pinningfte);
                setupInitialView();
                break;

            // Each subdialog case builds three steps with the two-argument FteOption, which
            // carries no order, and then swaps in the subdialog through setContentView(View); that
            // overload is not the int one ParentJIT overrides, so mTable keeps its earlier
            // reference.
            case INTERACTIVE_JIT_READING_LAYOUT:
                options.add(new FteOption(R.drawable.interactive_jit_int_jit_reading_1, R.string.interactive_pinning_jit_dialog_reading1));

                options.add(new FteOption(R.drawable.interactive_jit_int_jit_reading_2, R.string.interactive_pinning_jit_dialog_reading2));

                options.add(new FteOption(R.drawable.interactive_jit_int_jit_reading_3, R.string.interactive_pinning_jit_dialog_reading3));

                final InteractiveJITSubdialogView subdialog = new InteractiveJITSubdialogView(this, options, getString(R.string.interactive_pinning_jit_dialog_reading_header_title), getString(R.string.interactive_pinning_jit_dialog_reading_go_to_books));
                setContentView(subdialog);
                // The reading subdialog's button is set up with an intent from IntentContract plus
                // this activity, whereas the browser, gallery and share cases pass only a package
                // name.
                subdialog.setupListener(IntentContract.openBookCollectionIntent(), this);
                break;
            case INTERACTIVE_JIT_BROWSER_LAYOUT:
                final FteOption browserOption1 = new FteOption(R.drawable.interactive_jit_int_jit_browser_1, R.string.interactive_pinning_jit_dialog_browser_1);
                // In this case and the next three subdialogs, the first step also gets a
                // description icon shown with its text.
                browserOption1.setDescriptionIcon(R.drawable.interactive_jit_tapestry_icon_add_to_collection);
                options.add(browserOption1);

                options.add(new FteOption(R.drawable.interactive_jit_int_jit_browser_2, R.string.interactive_pinning_jit_dialog_browser_2));

                options.add(new FteOption(R.drawable.interactive_jit_int_jit_browser_3, R.string.interactive_pinning_jit_dialog_browser_3));
                final InteractiveJITSubdialogView browserSubdialog = new InteractiveJITSubdialogView(this, options, getString(R.string.interactive_pinning_jit_dialog_browser_header_title), getString(R.string.interactive_pinning_jit_dialog_browser_open_browser));
                setContentView(browserSubdialog);
                browserSubdialog.setupListenerToLaunchApp(BROWSER_PACKAGE);
                break;
            case INTERACTIVE_JIT_GALLERY_LAYOUT:
                final FteOption galleryOption1 = new FteOption(R.drawable.interactive_jit_int_jit_gallery_1, R.string.interactive_pinning_jit_dialog_gallery_1);
                galleryOption1.setDescriptionIcon(R.drawable.interactive_jit_tapestry_icon_share);
                options.add(galleryOption1);

                options.add(new FteOption(R.drawable.interactive_jit_int_jit_gallery_2, R.string.interactive_pinning_jit_dialog_gallery_2));

                options.add(new FteOption(R.drawable.interactive_jit_int_jit_gallery_3, R.string.interactive_pinning_jit_dialog_gallery_3));
                final InteractiveJITSubdialogView gallerySubdialog = new InteractiveJITSubdialogView(this, options, getString(R.string.interactive_pinning_jit_dialog_gallery_header_title), getString(R.string.interactive_pinning_jit_dialog_go_to_gallery));
                setContentView(gallerySubdialog);
                gallerySubdialog.setupListenerToLaunchApp(GALLERY_PACKAGE);
                break;
            case INTERACTIVE_JIT_ALL_APPS_LAYOUT:
                final FteOption allAppsOption1 = new FteOption(R.drawable.interactive_jit_int_jit_all_apps_1, R.string.interactive_pinning_jit_dialog_app1);
                allAppsOption1.setDescriptionIcon(R.drawable.interactive_jit_icon_all_apps);
                options.add(allAppsOption1);

                options.add(new FteOption(R.drawable.interactive_jit_int_jit_all_apps_2, R.string.interactive_pinning_jit_dialog_app2));

                options.add(new FteOption(R.drawable.interactive_jit_int_jit_all_apps_3, R.string.interactive_pinning_jit_dialog_app3));
                final InteractiveJITSubdialogView allAppsSubdialog = new InteractiveJITSubdialogView(this, options, getString(R.string.interactive_pinning_jit_dialog_apps_header_title), getString(R.string.interactive_pinning_jit_dialog_apps_open_all_apps));
                setContentView(allAppsSubdialog);
                // The all-apps button uses an intent built from a plain action string, not one
                // from IntentContract or a package name.
                allAppsSubdialog.setupListener(new Intent("com.garridex.launcher.OpenAllApps"), this);
                break;
            // Reached from the share row: onOptionClicked maps INTERACTIVE_JIT_PINNING_SHARE_ORDER
            // (4) to this layout (5).
            case INTERACTIVE_JIT_YOUTUBE_LAYOUT:
                final FteOption option1 = new FteOption(R.drawable.interactive_jit_int_jit_youtube_1, R.string.interactive_pinning_jit_dialog_youtube_1);
                option1.setDescriptionIcon(R.drawable.interactive_jit_tapestry_icon_share);
                options.add(option1);

                options.add(new FteOption(R.drawable.interactive_jit_int_jit_youtube_2, R.string.interactive_pinning_jit_dialog_youtube_2));

                options.add(new FteOption(R.drawable.interactive_jit_int_jit_youtube_3, R.string.interactive_pinning_jit_dialog_youtube_3));
                final InteractiveJITSubdialogView youtubeSubdialog = new InteractiveJITSubdialogView(this, options, getString(R.string.interactive_pinning_jit_dialog_youtube_header_title), getString(R.string.interactive_pinning_jit_dialog_go_to_youtube));
                setContentView(youtubeSubdialog);
                youtubeSubdialog.setupListenerToLaunchApp(YOUTUBE_PACKAGE);
                break;
        }
    }

    /**
     * Builds the menu shown when no subdialog is requested: rows first, then the header title.
     */
    private void setupInitialView() {
        addPinningOptions();
        setSliderTitle(R.string.interactive_pinning_jit_dialog_header_title);
    }

    /**
     * Rows are appended in list order, so on screen they appear in the order of the constants 0 to
     * 5.
     */
    private void addPinningOptions() {
        final ArrayList<FteOption> options = new ArrayList<FteOption>();
        options.add(new FteOption(R.drawable.interative_jit_pinning_great_reads, R.string.interactive_pinning_jit_books, INTERACTIVE_JIT_PINNING_BOOK_COLLECTION_ORDER));

        options.add(new FteOption(R.drawable.interative_jit_pinning_browser, R.string.interactive_pinning_jit_browser, INTERACTIVE_JIT_PINNING_BROWSER_ORDER));

        options.add(new FteOption(R.drawable.interative_jit_pinning_gallery, R.string.interactive_pinning_jit_gallery, INTERACTIVE_JIT_PINNING_GALLERY_ORDER));

        options.add((new FteOption(R.drawable.interative_jit_pinning_favorite_apps, R.string.interactive_pinning_jit_favorite_apps, INTERACTIVE_JIT_PINNING_ALL_APPS_ORDER)));

        options.add((new FteOption(R.drawable.interative_jit_pinning_share, R.string.interactive_pinning_jit_share, INTERACTIVE_JIT_PINNING_SHARE_ORDER)));

        // The help row reuses the question-mark icon and text of InteractivePocketJIT's help row,
        // and it passes an extra false argument that the other rows here omit.
        options.add(new FteOption(R.drawable.qmark, R.string.pocket_flyover_questions_ask_kobo, INTERACTIVE_JIT_PINNING_HELP_ORDER, false));

        addOption(options);
    }

    /**
     * Starts a new instance of this activity instead of redrawing the current one, so the menu
     * activity stays below the subdialog on the stack; request code 100 matches the one
     * InteractivePocketJIT uses.
     */
    private void sendIntent(int order) {
        final Intent i = new Intent(this, InteractivePinningJIT.class);
        i.putExtra(INTERACTIVE_JIT_LAYOUT, order);
        startActivityForResult(i, 100);
    }

    @Override
    public void onOptionClicked(int order) {
        // Each layout row maps to its order plus one. For example, tapping the browser row gives
        // tag 1, which calls sendIntent(2), and the new instance then runs the
        // INTERACTIVE_JIT_BROWSER_LAYOUT case. Unknown orders do nothing.
        switch (order) {
            case INTERACTIVE_JIT_PINNING_BOOK_COLLECTION_ORDER:
                sendIntent(INTERACTIVE_JIT_READING_LAYOUT);
                break;
            case INTERACTIVE_JIT_PINNING_BROWSER_ORDER:
                sendIntent(INTERACTIVE_JIT_BROWSER_LAYOUT);
                break;
            case INTERACTIVE_JIT_PINNING_GALLERY_ORDER:
                sendIntent(INTERACTIVE_JIT_GALLERY_LAYOUT);
                break;
            case INTERACTIVE_JIT_PINNING_ALL_APPS_ORDER:
                sendIntent(INTERACTIVE_JIT_ALL_APPS_LAYOUT);
                break;
            case INTERACTIVE_JIT_PINNING_SHARE_ORDER:
                sendIntent(INTERACTIVE_JIT_YOUTUBE_LAYOUT);
                break;
            // Help does not relaunch this class; it opens the help component through
            // ParentJIT.startKoboHelp.
            case INTERACTIVE_JIT_PINNING_HELP_ORDER:
                startKoboHelp();
                break;
        }
    }

}
