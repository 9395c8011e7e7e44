/*
 * Checks the launcher's memory-trim callback against a view recycle bin. At the UI-hidden level
 * the scrap view stays and is handed back, and from the moderate level the bin comes back empty.
 * The bin is made in the test and is never passed to the launcher.
 */
package com.garridex.launcher;

import static com.garridex.launcher.LauncherTestSupport.startHome;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.os.Looper;

import android.view.View;

import com.garridex.launcher.tapestry.ViewRecycleBin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MemoryTrimTest {

    @Test
    public void systemTrimFromModerateOnEmptiesRecycledViews() {
        Launcher launcher = startHome().get();
        // Runs what startup posted to the main looper before any trim is sent.
        shadowOf(Looper.getMainLooper()).idle();
        ViewRecycleBin bin = new ViewRecycleBin(1);
        View scrap = new View(launcher);
        bin.recycleView(scrap, 0);
        launcher.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertSame(scrap, bin.getViewForType(0));
        // Refills the bin before the stronger trim, so an empty result can only come from that
        // trim.
        bin.recycleView(scrap, 0);
        launcher.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertNull(bin.getViewForType(0));
    }
}
