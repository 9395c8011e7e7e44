/*
 * The README's start command (not part of the test run): starts the Launcher under Robolectric
 * from the manifest's HOME intent on a tablet-sized screen, with the reader stand-in loaded from
 * stubs/reader-seed.json and a library sync run, prints what the home screen shows and writes a
 * screenshot to target/launcher-start.png.
 */
package com.garridex.launcher.start;

import static com.garridex.launcher.LauncherTestSupport.homeIntent;
import static com.garridex.launcher.LauncherTestSupport.idle;
import static com.garridex.launcher.LauncherTestSupport.setUpReader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.sync.SmartTapestrySyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LauncherStart {

    @Test
    public void start() throws Exception {
        // Runs before the home activity is built, so the launcher starts with the reader set-up
        // already in place.
        setUpReader();

        Intent home = homeIntent();
        // The activity is resolved from the HOME intent through the package manager, so the class
        // started is the one the manifest registers for HOME.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
        home.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), home).setup().get();
        idle(20, 50);
        // The reader tells the launcher that its library sync finished.
        Robolectric.buildIntentService(SmartTapestrySyncService.class,
                new Intent(activity, SmartTapestrySyncService.class).putExtra(
                        SmartTapestrySyncService.SYNC_ACTION,
                        "com.kobobooks.android.LibrarySyncFinishedAction")
                        .putExtra("LIBRARY_SYNC_MAGAZINE_USER", true)).handleIntent();
        idle(40, 50);

        Launcher launcher = (Launcher) activity;
        System.out.println("Home activity: " + info.activityInfo.name + ", page "
                + launcher.getWall().getCurrentHomeScreenPage());
        System.out.println("Tapestries:");
        ViewGroup spines = launcher.getWall().getSubtapestryContainer();
        for (int i = 0; i < spines.getChildCount(); i++) {
            View spine = spines.getChildAt(i);
            // Hidden spines are skipped, so only tapestries shown on screen are printed.
            if (spine.getVisibility() == View.VISIBLE) {
                System.out.println("  " + text(spine, R.id.primary_text) + ": "
                        + (text(spine, R.id.secondary_prefix_text) + " " + text(spine, R.id.secondary_text)).trim());
            }
        }
        System.out.print("App bar:");
        for (ShortcutInfo app : launcher.getWall().getDashboardAppBarView().getInfo().getContents()) {
            System.out.print(" " + app.title);
        }
        // Prints " (empty)" for a bar with no apps; either way, this println ends the line started
        // by the print above.
        System.out.println(launcher.getWall().getDashboardAppBarView().getInfo().getContents().isEmpty()
                ? " (empty)" : "");

        View decor = launcher.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a view with zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/launcher-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * A TextView with this id must exist under parent; otherwise the cast or the getText call
     * fails.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
