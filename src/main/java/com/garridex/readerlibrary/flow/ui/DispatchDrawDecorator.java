/*
 * Draws extra decoration over a view once its children are drawn (see AbstractTileView).
 */
package com.garridex.readerlibrary.flow.ui;

import android.graphics.Canvas;
import android.view.View;

public interface DispatchDrawDecorator {
    void dispatchDraw(View view, Canvas canvas);
}
