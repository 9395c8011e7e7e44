/*
 * Keeps one process-wide static list of open dialogs, held through weak references so that the
 * list never keeps a dialog alive. Callers register dialogs with addDialog and can then cancel all
 * of them, dismiss one, or ask whether any registered dialog still exists.
 */
package com.garridex.launcher;

import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DialogManager {
	
	public static ArrayList<WeakReference<Dialog>> mDialogs = new ArrayList<WeakReference<Dialog>>();
	
	public static void addDialog(Dialog dialog) {
		mDialogs.add(new WeakReference<Dialog>(dialog));
	}

	public static void closeAllDialogs() {
		// Every live dialog is cancelled. The whole list is then emptied, including references
		// whose dialog has already been collected.
		for (int i = 0; i < mDialogs.size(); i++) {
			WeakReference<Dialog> dialogWeak = mDialogs.get(i);
			Dialog dialog = dialogWeak.get();
			if (dialog != null) {
				dialog.cancel();
			}
		}
		
		mDialogs.clear();
	}

	public static boolean dialogOpen() {
		// Remove any garbage collected references in our list.
		cleanupList();
		
		return mDialogs.size() > 0;
	}

	private static void cleanupList() {
		// The loop walks backwards so a removal never shifts an entry that has not been checked
		// yet. For example, with [A, collected, B] it keeps B at index 2, removes index 1, then
		// keeps A.
		for (int i = mDialogs.size() - 1; i >= 0; i--) {
			WeakReference<Dialog> dialogWeak = mDialogs.get(i);
			Dialog dialog = dialogWeak.get();
			if (dialog == null) {
				mDialogs.remove(i);
			}
		}
	}

	public static void removeDialogAndDismiss(Dialog dialogToRemove) {
		for (int i = 0; i < mDialogs.size(); i++) {
			WeakReference<Dialog> dialogWeak = mDialogs.get(i);
			Dialog dialog = dialogWeak.get();
			// The dialog is matched with equals, and only the first match is dismissed and
			// dropped. A dialog that was never registered is left undismissed.
			if (dialog != null && dialog.equals(dialogToRemove)) {
				dialog.dismiss();
				mDialogs.remove(i);
				break;
			}
		}
	}

}
