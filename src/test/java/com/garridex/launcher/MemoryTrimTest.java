package com.garridex.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;

import com.garridex.launcher.memory.MemoryChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MemoryTrimTest {

    @Test
    public void systemTrimFromModerateOnTrimsAllHolders() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final List<Integer> trims = new ArrayList<Integer>();
        MemoryChecker.MemoryHolder holder = trims::add;
        MemoryChecker.registerMemoryHolder(holder);
        try {
            launcher.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            launcher.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
            launcher.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
            assertEquals(List.of(MemoryChecker.TRIM_ALL, MemoryChecker.TRIM_ALL), trims);
        } finally {
            MemoryChecker.unregisterMemoryHolder(holder);
        }
    }
}
