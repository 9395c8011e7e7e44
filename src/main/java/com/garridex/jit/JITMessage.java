/*
 * One just-in-time hint: a short text shown over the screen after the user has stayed idle for a
 * while on a page, at an anchor point given for each orientation. Alignments say where the hint
 * sits against its anchor on each axis: 1 = it starts at the anchor, 2 = it is centred on it,
 * 3 = it ends at it. The hint is always kept inside the screen.
 */
package com.garridex.jit;

public class JITMessage {

    final String key;
    final int textId;
    /** Name of the analytics event sent when the hint shows; empty sends none. */
    final String analyticsName;
    /** Idle seconds on the page before the hint shows. */
    final int delaySeconds;
    /** {x, y} pixels. */
    final int[] landscapeAnchor;
    final int[] portraitAnchor;
    final int verticalAlignment;
    final int horizontalAlignment;
    /** Shift from the aligned place, in dp. */
    final int offsetXDp;
    final int offsetYDp;
    /** When true, any touch on the page hides the hint; otherwise it stays for its full time. */
    final boolean hideOnTouch;

    public JITMessage(String key, int textId, String analyticsName, int delaySeconds,
            int[] landscapeAnchor, int[] portraitAnchor, int verticalAlignment, int horizontalAlignment) {
        this(key, textId, analyticsName, delaySeconds, landscapeAnchor, portraitAnchor,
                verticalAlignment, horizontalAlignment, 0, 0, false);
    }

    public JITMessage(String key, int textId, String analyticsName, int delaySeconds,
            int[] landscapeAnchor, int[] portraitAnchor, int verticalAlignment, int horizontalAlignment,
            int offsetXDp, int offsetYDp, boolean hideOnTouch) {
        this.key = key;
        this.textId = textId;
        this.analyticsName = analyticsName;
        this.delaySeconds = delaySeconds;
        this.landscapeAnchor = landscapeAnchor;
        this.portraitAnchor = portraitAnchor;
        this.verticalAlignment = verticalAlignment;
        this.horizontalAlignment = horizontalAlignment;
        this.offsetXDp = offsetXDp;
        this.offsetYDp = offsetYDp;
        this.hideOnTouch = hideOnTouch;
    }
}
