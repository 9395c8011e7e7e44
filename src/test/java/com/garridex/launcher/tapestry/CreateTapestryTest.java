/*
 * Checks tapestry naming through the UI. One test renames an existing tapestry by long-pressing
 * the title of the opened tapestry. The other creates a tapestry from the long-press menu on the
 * tapestries page. Both type into the naming dialog with nameIt, then poll the favorites provider
 * through tapestryParent until the row with the new title sits under the root tapestry. Each then
 * checks that the UI shows the new name. startLauncher waits for at least one spine before any
 * test interacts.
 */
package com.garridex.launcher.tapestry;

import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.readerlibrary.external.IntentContract.HomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CreateTapestryTest {

    private static Launcher startLauncher() throws Exception {
        final Launcher launcher = startHome().get();
        idleUntil(100, 20, () -> launcher.getWall().getSubtapestryContainer().getChildCount() > 0);
        return launcher;
    }

    /** The parent of the tapestry with this title in the launcher database. */
    private static String tapestryParent(Launcher launcher, String title) {
        // Matches on both title and tapestry item type, so other items with the same title are
        // ignored; if several tapestries share a title, the first row returned wins.
        try (Cursor c = launcher.getContentResolver().query(Favorites.CONTENT_URI,
                new String[] {Favorites.PARENT_GUID}, Favorites.TITLE + "=? AND " + Favorites.ITEM_TYPE + "=?",
                new String[] {title, String.valueOf(Favorites.ITEM_TYPE_TAPESTRY)}, null)) {
            // Returns null while no such row exists yet, which the polling conditions rely on.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Depth-first search for the first Button whose text equals text exactly; returns null when
     * none matches.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Types the name into the naming dialog shown last and presses OK. */
    private static void nameIt(String title) {
        // The dialog is shown through the main looper, so the looper is idled first to make the
        // naming dialog the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.two_button_body_edit_text)).setText(title);
        // Nothing is idled after the click, so callers must poll for the result.
        naming.findViewById(R.id.btn_done).performClick();
    }

    @Test
    public void renamesTapestryFromLongPressOnItsTitle() throws Exception {
        TapestryInfo trip = new TapestryInfo();
        trip.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        trip.title = "Trip";
        // Written before the launcher starts, so the tapestry's spine is built in the first load.
        LauncherModel.addPinnedItem(RuntimeEnvironment.getApplication(), trip);
        final Launcher launcher = startLauncher();
        for (int i = 0; i < launcher.getWall().getSubtapestryContainer().getChildCount(); i++) {
            View spine = launcher.getWall().getSubtapestryContainer().getChildAt(i);
            // Spines are matched by the guid in their tag; children without a TapestryInfo tag are
            // passed over.
            if (spine.getTag() instanceof TapestryInfo && trip.guid.equals(((TapestryInfo) spine.getTag()).guid)) {
                launcher.onClick(spine);
            }
        }
        // Success of the click is judged by the launcher's current tapestry guid, not by any view.
        idleUntil(100, 20, () -> trip.guid.equals(launcher.getCurrentTapestryGuid()));

        TextView title = launcher.findViewById(R.id.mainTitleText);
        // performLongClick returns true only when a listener handles it, so this asserts that the
        // title has a long-press handler.
        assertTrue(title.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.two_button_body_edit_text);
        // A soft keyboard types only into a field with an input class.
        assertEquals(InputType.TYPE_CLASS_TEXT, name.getInputType() & InputType.TYPE_MASK_CLASS);
        nameIt("Journey");
        // The row is looked up by its new title, and its parent must still be the root tapestry.
        idleUntil(100, 20, () -> Favorites.ROOT_TAPESTRY_GUID.equals(tapestryParent(launcher, "Journey")));
        // The title view must show the new name without the tapestry being reopened.
        assertEquals("Journey", title.getText().toString());
    }

    @Test
    public void createsTapestryFromTheLongPressMenu() throws Exception {
        final Launcher launcher = startLauncher();
        launcher.getWall().gotoHomePage(false, HomePage.TAPESTRIES);
        shadowOf(Looper.getMainLooper()).idle();
        // The long press opens a menu dialog, which becomes the latest dialog.
        assertTrue(launcher.getWall().getScrollContentContainer().performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        // The button is found by its localized label, so the menu's text has to match the
        // create_tapestry string.
        findButton(menu.getWindow().getDecorView(), launcher.getString(R.string.create_tapestry)).performClick();
        nameIt("Recipes");
        idleUntil(100, 20, () -> tapestryParent(launcher, "Recipes") != null);
        assertEquals(Favorites.ROOT_TAPESTRY_GUID, tapestryParent(launcher, "Recipes"));
        ViewGroup spines = launcher.getWall().getSubtapestryContainer();
        // Polls for a spine tagged with the new tapestry that isShown, meaning it and all of its
        // ancestors are visible.
        idleUntil(100, 20, () -> {
            for (int i = 0; i < spines.getChildCount(); i++) {
                Object tag = spines.getChildAt(i).getTag();
                if (tag instanceof TapestryInfo && "Recipes".equals(((TapestryInfo) tag).title)
                        && spines.getChildAt(i).isShown()) {
                    return true;
                }
            }
            return false;
        });
    }
}
