/*
 * Body of the dialog that names a new tapestry and picks its parent from a spinner of the
 * picker's rows, the root always among them. Done checks the name as renaming does (not blank, no
 * tapestry already so named), creates the tapestry through LauncherModel and hands it to the
 * listener with its depth; Cancel tells the listener to go back.
 */
package com.garridex.launcher.pinning.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.RenameTapestryHelper;
import com.garridex.launcher.helpers.TapestryCreateFinishRunnable;
import com.garridex.launcher.pinning.dialog.adapter.PinningSpinnerAdapter;

import java.util.ArrayList;

public class CreateTapestryDialog extends LinearLayout {

    private final EditText mNameInput;
    private final Spinner mParentSpinner;
    private final TapestryCreateListener mListener;
    /** Set once a name is accepted, so a second Done does not create a second tapestry. */
    private boolean mCreated;

    public CreateTapestryDialog(Context context, ArrayList<TapestryRow> tapestryList,
            TapestryCreateListener listener) {
        super(context);
        mListener = listener;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.pinning_dialog_create_tapestry, this, true);
        mNameInput = (EditText) findViewById(R.id.inputTapestryName);
        mParentSpinner = (Spinner) findViewById(R.id.spnTapestries);

        mNameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(
                context.getResources().getInteger(R.integer.rename_tapestery_max_character_count))});
        mNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    create();
                    return true;
                }
                return false;
            }
        });

        // Rows are indented by their depth here, since the root heads the list.
        ArrayList<TapestryRow> parents = new ArrayList<TapestryRow>();
        parents.add(new TapestryRow(Favorites.ROOT_TAPESTRY_GUID,
                context.getString(R.string.root_tapestry_home), 0, 0));
        int selection = 0;
        String currentGuid = LauncherModel.getCurrentTapestryGuid();
        for (TapestryRow row : tapestryList) {
            if (Favorites.isRootTapestry(row.getId())) {
                continue;
            }
            if (row.getId().equals(currentGuid)) {
                selection = parents.size();
            }
            parents.add(new TapestryRow(row.getId(), row.getTitle(), row.getTapestryLevel(),
                    row.getTapestryLevel()));
        }
        mParentSpinner.setAdapter(new PinningSpinnerAdapter(context,
                R.layout.pinning_spinner_item_view, parents));
        mParentSpinner.setSelection(selection);

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                create();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onCancel();
            }
        });
    }

    /** A rejected name leaves the dialog open with a toast saying why. */
    private void create() {
        final TapestryRow parent = (TapestryRow) mParentSpinner.getSelectedItem();
        if (mCreated || parent == null) {
            return;
        }
        RenameTapestryHelper.applyTitle(getContext(), null,
                new RenameTapestryHelper.RenameTapestryCallback() {
                    @Override
                    public void execute(String title) {
                        if (mCreated) {
                            return;
                        }
                        mCreated = true;
                        LauncherModel.addNewTapestryInfo(getContext(), new TapestryCreateFinishRunnable() {
                            public void run() {
                                mListener.onTapestryCreate(getTapestry(), parent.getTapestryLevel() + 1);
                            }
                        }, parent.getId(), title, true);
                    }
                }, null, mNameInput.getText().toString());
    }
}
