/*
 * Enables uninstall only for a single selected item that is an application, a shortcut or a
 * pending-add item. Multiple selections and every other item type leave it disabled.
 */
package com.garridex.launcher.multiselect.actions;

import android.content.Intent;
import android.net.Uri;

import com.android.launcher2.ApplicationInfo;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.PendingAddItemInfo;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.multiselect.MultiSelectManager;

public class ActionUninstall extends MultiSelectAction {

	@Override
	public boolean isEnabled(MultiSelectManager multiSelectManager) {
		boolean enabled = false;

		if (multiSelectManager.isSingleItemSelected()) {
			ItemInfo itemInfo = multiSelectManager.getFirstItemInfo();

			enabled = (itemInfo instanceof ApplicationInfo || itemInfo instanceof ShortcutInfo || itemInfo instanceof PendingAddItemInfo);
		}

		return enabled;
	}

	@Override
	protected void executeAction(Launcher launcher, MultiSelectManager multiSelectManager) {
		String packageName = ActionAppInfo.getPackageName(multiSelectManager.getFirstItemInfo());
		launcher.startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

}
