/*
 * Shows the text-entry dialog used to name a new tapestry or rename an existing one, and validates
 * the entered name. The public creators prepare the starting title: a unique "untitled" default
 * for a new tapestry, or the current title for a rename. They pass it to createNamingDialog, which
 * wires the buttons, length limit and keyboard Done action when the dialog is shown. OK goes
 * through applyTitle, which rejects blank input and fetches existing names on a background thread.
 * handleTapestryNameChange then either shows a toast and keeps the dialog open, or accepts the
 * name, runs the success callback and dismisses. Dialogs are registered with DialogManager when
 * created and removed on cancel or acceptance.
 */
package com.garridex.launcher.helpers;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.garridex.launcher.DialogManager;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.readerlibrary.dialog.TwoButtonDialog;
import com.garridex.readerlibrary.external.ShelfDataContentResolver;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;

import java.util.HashSet;
import java.util.Locale;

public class RenameTapestryHelper {
	
	/**
	 * Reads and trims the text of two_button_body_edit_text. The dialog must use a layout that
	 * contains that view.
	 */
	public static String getTapestryTitle(Dialog dialog) {
		EditText editText = (EditText) dialog.findViewById(R.id.two_button_body_edit_text);
		return editText.getText().toString().trim();
	}
	
	/**
	 * The success callback receives the accepted, trimmed title. The failure callback, if
	 * non-null, runs with null when the dialog is cancelled. No model is passed, so any name that
	 * clashes with an existing tapestry is rejected.
	 */
	public static Dialog createDialogNewTapestryName(Context context,
													 RenameTapestryCallback callbackSuccess,
													 RenameTapestryCallback callbackFailure) {

		String defaultTitle = context.getResources().getString(R.string.rename_tapestry_untitled);
		defaultTitle = getUniqueTitle(context, defaultTitle);
		Dialog dialog = createNamingDialog(context, null, defaultTitle, callbackSuccess, callbackFailure);
		DialogManager.addDialog(dialog);
		return dialog;
	}
	
	/**
	 * The success callback updates the model's title and reports the rename to analytics, then
	 * persists the item. The analytics type is "InTapestry" when the model's guid equals the
	 * currently open tapestry's guid, and "TapestryContainer" otherwise. No cancel callback is
	 * supplied, so cancelling only dismisses.
	 */
	public static Dialog createDialogRenameTapestry(final Context context, final TapestryInfo model) {
		Dialog dialog = createNamingDialog(context,
				model,
				String.valueOf(model.title),
				new RenameTapestryCallback() {
					@Override
					public void execute(String title) {
						model.setTitle(title);

                        String renameType = "TapestryContainer";
                        if (LauncherModel.getCurrentTapestryGuid().contentEquals(model.guid)) {
                            renameType = "InTapestry";
                        }

                        AnalyticsHelper.onTapestryRename(context, model.guid, model.title, renameType);
                        LauncherModel.updateItemInDatabase(context, model, ItemInfo.FIELDS_TITLE);
					}
				},
                null);
		
		DialogManager.addDialog(dialog);
		return dialog;
	}
	
	/**
	 * Callback invoked with the accepted title on success, and with null when invoked for a
	 * cancellation.
	 */
	public abstract static class RenameTapestryCallback {
		public abstract void execute(String title);
	}
	
	/**
	 * All view wiring runs in the show listener, so it happens each time the dialog is shown. The
	 * model is null for a new tapestry, which changes how handleTapestryNameChange treats
	 * duplicate names.
	 */
	private static Dialog createNamingDialog(final Context context,
											 final TapestryInfo model,
											 final String title, // current name if changing an existing name, a unique default name for a new tapestry
											 final RenameTapestryCallback success,
                                             final RenameTapestryCallback cancel) {
        final TwoButtonDialog dialog = new TwoButtonDialog(context, R.layout.arl__two_button_text_entry);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface iDialog) {
                    TwoButtonDialog dialog = (TwoButtonDialog) iDialog;

                    final Button okayButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                    okayButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String titleNew = getTapestryTitle(dialog);
                                // OK does not dismiss the dialog itself. Dismissal happens only
                                // once handleTapestryNameChange accepts the name, so empty or
                                // duplicate input leaves the dialog open for correction.
                                applyTitle(context, model, success, dialog, titleNew);
                            }
                        });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling fires the OnCancelListener below, which runs the
                                // cancel callback and removes the dialog from DialogManager.
                                dialog.cancel();
                            }
                        });

                    dialog.setHeaderTitle(context.getString(R.string.rename_tapestry_title));

                    final EditText editText =
                        (EditText) dialog.getBodyContainer()
                                         .findViewById(R.id.two_button_body_edit_text);
                    // force highlight color here
                    editText.getBackground()
                            .setColorFilter(context.getResources()
                                                   .getColor(R.color.arl__kobo_stroke_light_blue),
                                            PorterDuff.Mode.SRC_IN);

                    // The text input class is combined with the cap-words flag.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    final int maxChars = context.getResources()
                                                .getInteger(R.integer.rename_tapestery_max_character_count);

                    // Input is capped at the same resource limit that getUniqueTitle respects, so
                    // a generated default always fits.
                    InputFilter[] filters = new InputFilter[1];
                    filters[0] = new InputFilter.LengthFilter(maxChars);
                    editText.setFilters(filters);

                    if (! TextUtils.isEmpty(title) && editText != null) {
                        editText.setText(title);
                    }

                    editText.setText(title);
                    // Selecting all after setting the text means typing replaces the suggested
                    // title instead of appending to it.
                    editText.selectAll();
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // The keyboard's Done action takes the same path as pressing OK.
                                // Returning true consumes it, and other actions fall through to
                                // default handling.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    okayButton.callOnClick();
                                    return true;
                                }
                                return false;
                            }
                        });
                }
            });
			
        // Runs the optional cancel callback with null before removing and dismissing the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface iDialog) {
                    if (cancel != null) {
                        cancel.execute(null);
                    }

                    DialogManager.removeDialogAndDismiss(dialog);
                }
            });
			
        DialogManager.addDialog(dialog);

        return dialog;
    }
	
	/**
	 * Appends "-1", "-2" and so on until the lowercased (US locale) candidate is absent from the
	 * existing names. Example with a limit of 10 and "Untitled" plus "untitled-1" taken: "-1"
	 * gives a size of 10, which fits, so the candidate becomes "Untitled-1". "-2" then yields
	 * "Untitled-2", which is free. If the base were 10 characters, "-1" gives a size of 12, so two
	 * characters are cut and the names are refetched without advancing i. It gives up with
	 * "Undefined" when the suffix alone exceeds the limit.
	 */
	private static String getUniqueTitle(Context context, String title) {
        int i = 1;
		
        // Find a unique title within the max allowed length for tapestry names, appending an
        // enumerated suffix and truncating the base title when the result would be too long.
        final int maxRenameCharacterCount = context.getResources().getInteger(R.integer.rename_tapestery_max_character_count);
        String tapestryTitle = title;
        HashSet<String> tapestryNames = LauncherModel.getLauncherProvider(context).getSubTapestryNames(tapestryTitle);

        // * compare the current name with all the existing tapestry names
        while (tapestryNames.contains(title.toLowerCase(Locale.US))){
            // * if current name already exist as an existing tapestry name, then create an enumerated name like "title-1" and assign it as the current name
            // * continue to make another enumerated name "title-2" and check again if that's unique, and keep repeating that until a unique name has been found
            final String suffix = "-" + String.valueOf(i);
            int nameSize = tapestryTitle.length() + suffix.length();
            if (suffix.length() > maxRenameCharacterCount){
                Log.e("RenameTapestryHelper", "There are no more unique tapestry renames for this tapestry!!!");
                title = "Undefined";
                break;
            }
            else if (nameSize > maxRenameCharacterCount){
                final int truncateCount = nameSize - maxRenameCharacterCount;
                tapestryTitle = tapestryTitle.substring(0, tapestryTitle.length() - truncateCount);
                // Get updated tapestry name list since this may be a shorter title and it may now match a different set of tapestries
                tapestryNames = LauncherModel.getLauncherProvider(context).getSubTapestryNames(tapestryTitle);
            }
            else {
                title = tapestryTitle + suffix;
                i++;
            }

        }

        return title;
    }
	
	/**
	 * A non-unique name is still accepted when renaming a model to exactly its current title
	 * (case-sensitive equals). That clash is with itself. For a new tapestry, where the model is
	 * null, any clash shows a toast. The shelf name update runs on a background task, and the
	 * success callback runs immediately without waiting for it.
	 */
	private static void handleTapestryNameChange(final Context context,
										         boolean isUnique,
										         final TapestryInfo model,
										         final String titleNew,
										         final RenameTapestryCallback success,
                                                 final Dialog dialog) {
		if (!isUnique && (model == null || !titleNew.equals(model.title))) {
			showToast(context, R.string.rename_tapestry_enter_unique_title);
		}
		else {
			if (model != null && model.shelfId != null) {
				new StatelessAsyncTask() {

					@Override
					protected void doTask() {
						ShelfDataContentResolver resolver = new ShelfDataContentResolver(context);
						resolver.updateShelfName(model.shelfId, titleNew);
					}
				}.submit();
			}
			
			success.execute(titleNew);
			if (dialog != null) {
                DialogManager.removeDialogAndDismiss(dialog);
            }
		}
	}

	/**
	 * Short toast pinned to the top of the screen.
	 */
	private static void showToast(Context context, int titleid) {
		Toast t = Toast.makeText(context, titleid, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.TOP, 0, 0);
		t.show();
	}
	
	/**
	 * A title that is empty after trimming shows a toast and leaves the dialog open. Otherwise the
	 * names sharing this title are fetched off the main thread, and the uniqueness check and
	 * follow-up run in onPostExecute on the UI thread. The lowercase comparison here uses the
	 * default locale, unlike the US locale used in getUniqueTitle.
	 */
	public static void applyTitle(final Context context,
			                      final TapestryInfo model,
								  final RenameTapestryCallback success,
                                  final Dialog dialog,
								  final String titleNew) {
		
		final String trimmedTitle = titleNew.trim();
		
		if (trimmedTitle.length() == 0) {
			showToast(context, R.string.rename_tapestry_enter_non_empty_title);
		}
		else {
			new AsyncTask<Void, Void, HashSet<String>>() {
				
				@Override
				protected HashSet<String> doInBackground(Void... params) {
					return LauncherModel.getLauncherProvider(context).getSubTapestryNames(trimmedTitle);
				}

				@SuppressLint("DefaultLocale")
				@Override
				protected void onPostExecute(HashSet<String> result) {
					boolean isUnique = !result.contains(trimmedTitle.toLowerCase());
					handleTapestryNameChange(context, isUnique, model, trimmedTitle, success, dialog);
				}
			}.execute();
		}
	}
		
}
