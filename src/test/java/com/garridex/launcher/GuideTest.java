package com.garridex.launcher;

import static com.garridex.launcher.LauncherTestSupport.idle;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garridex.launcher.fte.InteractiveBooksJIT;
import com.garridex.launcher.fte.InteractiveMagazineJIT;
import com.garridex.launcher.fte.InteractivePinningJIT;
import com.garridex.launcher.fte.InteractivePocketJIT;
import com.garridex.launcher.fte.InteractiveWantToReadJIT;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.pocket.api.PocketAPIService;
import com.garridex.launcher.view.InteractivePinningJITView;
import com.garridex.pocketstub.PocketStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class GuideTest {

    private static final String STORE = "com.garridex.reader.action.STORE";

    @Test
    public void helpTilesOpenTheGuidesWhoseOptionsOpenTheReaderAndPocket() throws Exception {
        Launcher launcher = startLauncher().get();

        Activity books = openGuide(launcher, "00000000-0000-0000-0000-000000000002", InteractiveBooksJIT.class);
        clickRow(books, 1);
        Intent store = shadowOf(books).getNextStartedActivity();
        assertEquals(STORE, store.getAction());
        assertEquals("books", store.getStringExtra("STORE_PAGE"));

        Activity magazines = openGuide(launcher, "00000000-0000-0000-0000-000000000009", InteractiveMagazineJIT.class);
        clickRow(magazines, 1);
        assertEquals("magazines", shadowOf(magazines).getNextStartedActivity().getStringExtra("STORE_PAGE"));

        Activity wantToRead = openGuide(launcher, "00000000-0000-0000-0000-000000000007", InteractiveWantToReadJIT.class);
        wantToRead.findViewById(R.id.interactive_jit_btn).performClick();
        assertEquals(STORE, shadowOf(wantToRead).getNextStartedActivity().getAction());
        assertTrue(wantToRead.isFinishing());

        // Any other tapestry teaches pinning: a row opens its steps, whose button opens the
        // library and closes both screens.
        Activity pinning = openGuide(launcher, "00000000-0000-0000-0000-000000000011", InteractivePinningJIT.class);
        clickRow(pinning, 0);
        IntentForResult stepsIntent = shadowOf(pinning).getNextStartedActivityForResult();
        Activity steps = Robolectric.buildActivity(InteractivePinningJIT.class, stepsIntent.intent).setup().get();
        steps.findViewById(R.id.interactive_jit_btn).performClick();
        assertEquals("com.garridex.reader.action.LIBRARY", shadowOf(steps).getNextStartedActivity().getAction());
        shadowOf(pinning).receiveResult(stepsIntent.intent, shadowOf(steps).getResultCode(), null);
        assertTrue(pinning.isFinishing());

        PocketStubServer pocketServer = new PocketStubServer();
        PocketAPIService.setServer(pocketServer.getUrl());
        try {
            Activity pocket = openGuide(launcher, "00000000-0000-0000-0000-000000000010", InteractivePocketJIT.class);
            clickRow(pocket, InteractivePocketJIT.INTERACTIVE_JIT_LAUNCH_POCKET_OPTION_ORDER);
            assertEquals("https://getpocket.com/a/queue/",
                    shadowOf(pocket).getNextStartedActivity().getDataString());
            assertTrue(logged("ArticlesCollectionLaunchPocket"));
        } finally {
            pocketServer.stop();
            PocketAPIService.setServer("https://getpocket.com");
        }
    }

    @Test
    public void homeHintShowsAfterIdleDelayAndASwipeRestartsTheWait() throws Exception {
        Launcher launcher = startLauncher().get();
        idleFor(7);
        // A small swipe on the home pages is the user at work there.
        View scroller = launcher.getWall().getScrollView();
        scroller.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 600));
        scroller.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 570));
        scroller.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 540));
        scroller.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 540));
        idleFor(7);
        assertNull(shownHint());
        idleFor(5);
        assertEquals(launcher.getString(R.string.jit_homedash_welcome_toast_message), shownHint());
        assertTrue(logged("JITHomeDashboardMsg"));
    }

    @Test
    public void demoVideoStartShowsTheHintsAgain() throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "device_demo_mode", 1);
        sendVideoStart();
        ActivityController<Launcher> controller = startLauncher();
        assertEquals(1, countLogged("JITHomeDashboardMsg"));

        // Back from elsewhere the same hint shows no more, until the demo video starts again.
        controller.pause();
        controller.resume();
        idleFor(2);
        assertEquals(1, countLogged("JITHomeDashboardMsg"));
        controller.pause();
        sendVideoStart();
        controller.resume();
        idleFor(2);
        assertEquals(2, countLogged("JITHomeDashboardMsg"));
    }

    private static void sendVideoStart() throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.garridex.demo.video.ACTION_VIDEO_START").setPackage("com.garridex.launcher"));
        idleFor(0);
    }

    private static ActivityController<Launcher> startLauncher() throws InterruptedException {
        ActivityController<Launcher> controller = startHome();
        idleFor(2);
        return controller;
    }

    private static void idleFor(int seconds) throws InterruptedException {
        idle(seconds * 10 + 1, 20);
    }

    /** Opens the tapestry from its spine, taps its help tile and starts the guide it asks for. */
    private static Activity openGuide(Launcher launcher, String guid, Class<? extends Activity> guide)
            throws InterruptedException {
        ViewGroup spines = launcher.getWall().getSubtapestryContainer();
        for (int i = 0; i < spines.getChildCount(); i++) {
            if (guid.equals(((TapestryInfo) spines.getChildAt(i).getTag()).guid)) {
                spines.getChildAt(i).performClick();
            }
        }
        idleFor(3);
        assertEquals(guid, launcher.getCurrentTapestryGuid());
        find(launcher.getWall().getClusterLayout(), InteractivePinningJITView.class, null).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(guide.getName(), intent.getComponent().getClassName());
        launcher.onBackPressed();
        idleFor(3);
        return Robolectric.buildActivity(guide, intent).setup().get();
    }

    private static void clickRow(Activity guide, int order) {
        find(guide.findViewById(R.id.interactive_table_container), View.class, order).performClick();
    }

    private static <T extends View> T find(View view, Class<T> type, Object tag) {
        if (type.isInstance(view) && (tag == null || tag.equals(view.getTag()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static MotionEvent touch(int action, int x) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 400, 0);
    }

    private static String shownHint() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? ((TextView) popup.getContentView()).getText().toString() : null;
    }

    private static boolean logged(String event) {
        return countLogged(event) > 0;
    }

    private static int countLogged(String event) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.startsWith("event " + event + " ")) {
                count++;
            }
        }
        return count;
    }
}
