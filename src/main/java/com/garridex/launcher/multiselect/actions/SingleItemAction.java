/*
 * Enables an action only when exactly one item is selected, leaving the decision for that first
 * selected item to isEnabledForItem.
 */
package com.garridex.launcher.multiselect.actions;

import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.StackInfo;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

public abstract class SingleItemAction extends MultiSelectAction {

	@Override
	public boolean isEnabled(MultiSelectManager multiSelectManager) {
		boolean enabled = false;
		if (multiSelectManager.isSingleItemSelected()) {
			MultiSelectable firstItem = multiSelectManager.getSelectedItems().iterator().next();
			enabled = isEnabledForItem(firstItem);
		}

		return enabled;
	}

	protected boolean isBookButNotStack(MultiSelectable firstItem) {
		// StackInfo items are excluded even when they also match the BookInfo test.
		return firstItem instanceof BookInfo && !(firstItem instanceof StackInfo);
	}

	protected abstract boolean isEnabledForItem(MultiSelectable firstItem);
}
