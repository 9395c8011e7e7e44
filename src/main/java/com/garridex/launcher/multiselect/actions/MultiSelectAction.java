/*
 * Base for the multiselect menu actions. ActionID names each action together with its label and
 * icon resources, and getAction maps an ID to one shared static instance. Callers ask isEnabled
 * about the current selection and run actions through executeActionIfEnabled, which ends
 * multiselect afterwards. Because each action exists only once, any fields a subclass sets are
 * shared by every use.
 */
package com.garridex.launcher.multiselect.actions;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.multiselect.MultiSelectManager;

public abstract class MultiSelectAction {

	public enum ActionID {
		ADD_TO_COLLECTION(R.string.multiselect_option_add_to_collection, R.drawable.select_add_to_collection),
		APP_INFO(R.string.multiselect_option_app_info, R.drawable.select_app_info),
		DETAILS(R.string.multiselect_option_details, R.drawable.select_details),
		MARK_AS_FINISHED(R.string.multiselect_option_mark_as_finished, R.drawable.select_markasfinished),
		PREVIEW(R.string.multiselect_option_preview, R.drawable.select_preview),
		QUICK_BUY(R.string.multiselect_option_quick_buy, R.drawable.select_quick_buy),
		RATE(R.string.multiselect_option_rate, R.drawable.select_rate),
		REMOVE(R.string.multiselect_option_remove, R.drawable.select_remove),
		RESIZE(R.string.multiselect_option_resize, R.drawable.select_resize),
		UNINSTALL(R.string.multiselect_option_uninstall, R.drawable.select_uninstall),
		OPEN_TILE(R.string.multiselect_option_open_tile, R.drawable.select_open),
		DISMISS_TILE(R.string.multiselect_option_dismiss_tile, R.drawable.select_dismiss),
		;

		/**
		 * These are Android resource IDs for the menu label string and the icon drawable, set once
		 * by the constructor.
		 */
		public int labelResource = 0;
		public int iconResource = 0;

		private ActionID(int labelResource, int iconResource) {
			this.labelResource = labelResource;
			this.iconResource = iconResource;
		}
	}

	/**
	 * One instance per action is created when this class is initialised, and getAction returns
	 * these same objects on every call.
	 */
	private static MultiSelectAction sActionAddToCollection = new ActionAddToCollection();
	private static MultiSelectAction sActionAppInfo = new ActionAppInfo();
	private static MultiSelectAction sActionDetails = new ActionDetails();
	private static MultiSelectAction sActionMarkAsFinished = new ActionMarkAsFinished();
	private static MultiSelectAction sActionPreview = new ActionPreview();
	private static MultiSelectAction sActionQuickBuy = new ActionQuickBuy();
	private static MultiSelectAction sActionRate = new ActionRate();
	private static MultiSelectAction sActionRemove = new ActionRemove();
	private static MultiSelectAction sActionResize = new ActionResize();
	private static MultiSelectAction sActionUninstall = new ActionUninstall();
	private static MultiSelectAction sActionOpenTile = new ActionOpenTile();
	private static MultiSelectAction sActionDismissTile = new ActionDismissTile();

	public static MultiSelectAction getAction(ActionID actionID) {
		MultiSelectAction action = null;

		// Every constant has a case here, so the null default is reached only by a constant that
		// lacks one.
		switch (actionID) {
		case ADD_TO_COLLECTION:
			action = sActionAddToCollection;
			break;

		case APP_INFO:
			action = sActionAppInfo;
			break;

		case DETAILS:
			action = sActionDetails;
			break;

		case MARK_AS_FINISHED:
			action = sActionMarkAsFinished;
			break;

		case PREVIEW:
			action = sActionPreview;
			break;

		case QUICK_BUY:
			action = sActionQuickBuy;
			break;

		case RATE:
			action = sActionRate;
			break;

		case REMOVE:
			action = sActionRemove;
			break;

		case RESIZE:
			action = sActionResize;
			break;

		case UNINSTALL:
			action = sActionUninstall;
			break;
		case OPEN_TILE:
			action = sActionOpenTile;
			break;
		case DISMISS_TILE:
			action = sActionDismissTile;
			break;
		default:
			// default to null.
			break;
		}

		return action;
	}

	public abstract boolean isEnabled(MultiSelectManager multiSelectManager);

	protected abstract void executeAction(Launcher launcher, MultiSelectManager multiSelectManager);

	/**
	 * If the action is enabled, execute the action and finish multiselect afterwards.
	 */
	public void executeActionIfEnabled(Launcher launcher, MultiSelectManager multiSelectManager) {
		// Enablement is checked again against the current selection. finishMultiSelect runs as
		// soon as executeAction returns, so for actions that only open a dialog it runs before the
		// user answers.
		if (this.isEnabled(multiSelectManager)) {
			this.executeAction(launcher, multiSelectManager);
			multiSelectManager.finishMultiSelect();
		}
	}

	protected String getLogTag() {
		// Example: for ActionRemove this returns "MultiSelectAction.ActionRemove".
		return MultiSelectAction.class.getSimpleName() + "." + this.getClass().getSimpleName();
	}

}
