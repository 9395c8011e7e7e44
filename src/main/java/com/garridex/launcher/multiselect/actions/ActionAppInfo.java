/*
 * Opens the system's application details screen (Settings) for the package of the one selected
 * app, shortcut or pending-add item. Like uninstall, it is enabled only for a single such item,
 * and only when a package can be named for it.
 */
package com.garridex.launcher.multiselect.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.launcher2.ApplicationInfo;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.PendingAddItemInfo;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.multiselect.MultiSelectManager;

public class ActionAppInfo extends MultiSelectAction {

	@Override
	public boolean isEnabled(MultiSelectManager multiSelectManager) {
		return multiSelectManager.isSingleItemSelected()
				&& getPackageName(multiSelectManager.getFirstItemInfo()) != null;
	}

	@Override
	protected void executeAction(Launcher launcher, MultiSelectManager multiSelectManager) {
		String packageName = getPackageName(multiSelectManager.getFirstItemInfo());
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", packageName, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			launcher.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(getLogTag(), "No application details screen for " + packageName, e);
			Toast.makeText(launcher, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/** The package of an app, shortcut or pending-add item; null for other items. */
	static String getPackageName(ItemInfo itemInfo) {
		if (itemInfo instanceof ApplicationInfo) {
			return ((ApplicationInfo) itemInfo).componentName.getPackageName();
		} else if (itemInfo instanceof ShortcutInfo) {
			return ((ShortcutInfo) itemInfo).getAppPackageName();
		} else if (itemInfo instanceof PendingAddItemInfo) {
			return ((PendingAddItemInfo) itemInfo).componentName.getPackageName();
		}
		return null;
	}
}
