/*
 * Callbacks for views or panels that follow a Launcher transition through its prepare, start,
 * per-step and end phases, plus their content view.
 */
package com.garridex.launcher;

import android.view.View;

public interface LauncherTransitionable {
    void onLauncherTransitionPrepare(Launcher l, boolean animated, boolean toWorkspace);
    void onLauncherTransitionStart(Launcher l, boolean animated, boolean toWorkspace);
    void onLauncherTransitionStep(Launcher l, float t);
    void onLauncherTransitionEnd(Launcher l, boolean animated, boolean toWorkspace);

    View getContent();
}
