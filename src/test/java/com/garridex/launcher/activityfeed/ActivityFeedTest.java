/*
 * Runs the launcher's activity feed against reader tiles and message broadcasts. A tile row stored
 * through the reader content provider before start appears beside a message tile. Broadcasts
 * change that tile's count and order and finally remove it, and the bar shown on a long press
 * opens and then dismisses the remaining tile. The feed is read by walking the flow view for tile
 * views and taking each one's main text, polled with runUntil until the expected list appears.
 */
package com.garridex.launcher.activityfeed;

import static com.garridex.launcher.LauncherTestSupport.runUntil;
import static com.garridex.launcher.LauncherTestSupport.setUpReader;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.multiselect.actions.MultiSelectAction.ActionID;
import com.garridex.readerlibrary.external.ReaderContract;
import com.garridex.readerlibrary.external.TileDataContentResolver;
import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.garridex.readerstub.ReaderTileDismissReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ActivityFeedTest {
    /**
     * Broadcast action whose msgCount extra the feed's message tile follows.
     */
    private static final String CROWDCARE_ACTION = "com.crowdcare.agent.k.intent.action.CrowdCareNewMessage";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Launcher mLauncher;

    @Test
    public void feedShowsReaderTilesFollowsCrowdCareAndOpensAndDismissesTiles() throws Exception {
        setUpReader();
        ContentValues pocketTile = new ContentValues();
        pocketTile.put("tile_type", "POCKET_LATEST_ITEM");
        pocketTile.put("data_type", 51);
        pocketTile.put("data_id", "d6c7604f-d618-416f-a44e-bf833d30c6be");
        pocketTile.put("data", "{\"main_text\":\"Saved article\",\"sub_text\":\"example.com\"}");
        mApp.getContentResolver().insert(ReaderContract.TILES, pocketTile);
        // Gives the dismiss broadcast a receiver in this process; the final check that no tile
        // rows are left depends on the dismiss reaching the stored data.
        mApp.registerReceiver(new ReaderTileDismissReceiver(),
                new IntentFilter(TileDataContentResolver.ACTION_DISMISS_TILE), Context.RECEIVER_EXPORTED);
        mLauncher = startHome().get();

        // Before any broadcast, the feed already holds a message tile for one message, below the
        // saved article.
        runUntil(200, 25, () -> texts().equals(List.of("Saved article", "You have 1 new message")));

        mApp.sendBroadcast(new Intent(CROWDCARE_ACTION).putExtra("msgCount", 3).putExtra("msgId", 7));
        // With msgCount 3, the text changes to the plural form and the message tile moves to the
        // top.
        runUntil(200, 25, () -> texts().equals(List.of("3 new messages", "Saved article")));
        // The CrowdCare tile has no intent: a tap opens nothing and the launcher goes on.
        tileViews(mLauncher.findViewById(R.id.flow_view), new ArrayList<>()).get(0).performClick();
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
        mApp.sendBroadcast(new Intent(CROWDCARE_ACTION).putExtra("msgCount", 0));
        // A count of 0 takes the message tile out, leaving only the article.
        runUntil(200, 25, () -> texts().equals(List.of("Saved article")));

        // A long press selects the tile; the bar's open and dismiss actions act on it.
        runTileAction(ActionID.OPEN_TILE);
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The open action asks for clear-top through this extra.
        assertTrue(opened.getBooleanExtra("ADD_CLEAR_TOP_FLAG", false));
        runTileAction(ActionID.DISMISS_TILE);
        runUntil(200, 25, () -> texts().isEmpty());
        try (Cursor c = new TileDataContentResolver(mApp).getTiles()) {
            // The dismiss removed the row from the provider as well as from the screen.
            assertEquals(0, c.getCount());
        }
    }

    private void runTileAction(ActionID action) {
        // Long-pressing the top tile selects it and fills the options list of the multi-select
        // bar.
        tileViews(mLauncher.findViewById(R.id.flow_view), new ArrayList<>()).get(0).performLongClick();
        ListView options = mLauncher.findViewById(R.id.multiselect_options_list);
        for (int i = 0; i < options.getCount(); i++) {
            // The items are ActionID constants, so an identity comparison finds the wanted action.
            if (options.getItemAtPosition(i) == action) {
                // Runs the action through the list's item click, with no row view and i as both
                // position and id; the looper is then idled so its work is done before returning.
                options.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when the bar does not offer the action for the selected tile.
        throw new AssertionError(action + " not offered");
    }

    /** The main texts of the feed's tiles, top first. */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (AbstractTileView tile : tileViews(mLauncher.findViewById(R.id.flow_view), new ArrayList<>())) {
            texts.add(((TextView) tile.findViewById(R.id.main_text)).getText().toString());
        }
        return texts;
    }

    /**
     * Collects tile views depth-first in child order, which texts reads as top first; it does not
     * look inside a tile.
     */
    private static List<AbstractTileView> tileViews(View view, List<AbstractTileView> found) {
        if (view instanceof AbstractTileView) {
            found.add((AbstractTileView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tileViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
