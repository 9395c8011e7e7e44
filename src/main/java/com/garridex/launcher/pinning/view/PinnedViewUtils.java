/*
 * Draws a pressed-state tint over pinned views and caches the tint color in a static field after
 * its first lookup.
 */
package com.garridex.launcher.pinning.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.View;

import com.garridex.launcher.R;

public class PinnedViewUtils {

    public static void drawStateOverlay(View view, Canvas canvas) {
        if (view != null && canvas != null && view.isPressed()) {
            // SRC_ATOP tints only pixels already drawn, so transparent areas stay untinted.
            canvas.drawColor(getPressedStateOverlayColor(view.getResources()), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * -1 marks the color as not yet loaded; the first Resources passed in supplies it for all
     * later calls.
     */
    private static int sPressedStateOverlayColor = -1;

    public static int getPressedStateOverlayColor(Resources resources) {
        if (sPressedStateOverlayColor == -1) {
            sPressedStateOverlayColor = resources.getColor(R.color.pressed_state_overlay_color);
        }
        return sPressedStateOverlayColor;
    }
}
