/*
 * A tappable frame that inflates one of several JIT layouts, chosen by a HelpItemInfo's ctaType.
 * When clicked, it records the JIT event on the wall and opens the JIT activity for that same
 * ctaType. The constructor requires a Launcher context and a HelpItemInfo item, otherwise the
 * casts fail.
 */
package com.garridex.launcher.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.android.launcher2.ItemInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.fte.InteractiveJITHelper;
import com.garridex.launcher.item.HelpItemInfo;

public class InteractivePinningJITView extends FrameLayout {

    private Launcher mLauncher;

    public InteractivePinningJITView(Context context,
                                     ItemInfo item) {
        super(context);
        setup((Launcher) context, (HelpItemInfo) item);
    }

    private void setup(Launcher launcher, final HelpItemInfo item) {
        mLauncher = launcher;
        // Pick the JIT layout matching the call-to-action type
        switch (item.ctaType) {
        case HelpItemInfo.CTA_TYPE_POCKET:
            inflate(mLauncher, R.layout.interactive_pocket_jit, this);
            break;
        case HelpItemInfo.CTA_TYPE_BOOKS:
            inflate(mLauncher, R.layout.interactive_books_jit, this);
            break;
        case HelpItemInfo.CTA_TYPE_MAGAZINES:
            inflate(mLauncher, R.layout.interactive_magazines_jit, this);
            break;
        case HelpItemInfo.CTA_TYPE_WANT_TO_READ:
            inflate(mLauncher, R.layout.interactive_want_to_read_jit, this);
            break;
        // Any other ctaType falls back to the pinning layout.
        default:
            inflate(mLauncher, R.layout.interactive_pinning_jit, this);
            break;
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mLauncher.getWall().checkAndTrackJITEvent();
                // item is final so the listener can read its ctaType when the click happens.
                InteractiveJITHelper.showJITActivity(mLauncher, item.ctaType);
            }
        });
    }

}
