/*
 * Chooses which JIT screen to open for a cta type, which is either looked up from a tapestry guid
 * or passed in directly. The pocket type goes to PocketHelper, and the books, magazines and
 * want-to-read types start their activities through the launcher's internal task. Every other
 * value opens the pinning screen.
 */
package com.garridex.launcher.fte;

import android.content.Intent;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.helpers.PocketHelper;
import com.garridex.launcher.item.HelpItemInfo;

public class InteractiveJITHelper {
    
    public static void showJITActivity(Launcher launcher, String tapestryGuid){
        // The guid form only resolves the type through HelpItemInfo and then defers to the int
        // overload.
        int ctaType = HelpItemInfo.getCtaType(tapestryGuid);
        showJITActivity(launcher, ctaType);
    }
    
    public static void showJITActivity(Launcher launcher, int ctaType) {
        Intent intent = null;
        switch (ctaType) {
            case HelpItemInfo.CTA_TYPE_POCKET:
                PocketHelper.showInteractiveJIT(launcher, true);
                break;
            case HelpItemInfo.CTA_TYPE_BOOKS:
                intent = new Intent(launcher, InteractiveBooksJIT.class);
                launcher.startInternalTaskActivity(intent);
                break;
            case HelpItemInfo.CTA_TYPE_MAGAZINES:
                intent = new Intent(launcher, InteractiveMagazineJIT.class);
                launcher.startInternalTaskActivity(intent);
                break;
            case HelpItemInfo.CTA_TYPE_WANT_TO_READ:
                intent = new Intent(launcher, InteractiveWantToReadJIT.class);
                launcher.startInternalTaskActivity(intent);
                break;
            default:
                intent = new Intent(launcher, InteractivePinningJIT.class);
                launcher.startInternalTaskActivity(intent);
        }
    }
}
