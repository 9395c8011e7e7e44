/*
 * Share target for pinning: what another app shares (a link, text, pictures, a video, a book,
 * magazine, song or album, or a passage from the reader) is read by PinningParser on a background
 * task while the user picks a tapestry in PinningDialogView or
 * creates one with CreateTapestryDialog. Once both the parsed content and the destination are
 * known, PinningController pins it there and the activity finishes. Content that can't be pinned
 * shows a toast and finishes.
 */
package com.garridex.launcher.pinning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.android.launcher2.LauncherModel;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.pinning.dialog.CreateTapestryDialog;
import com.garridex.launcher.pinning.dialog.PinningDialogView;
import com.garridex.launcher.pinning.dialog.TapestryCreateListener;
import com.garridex.launcher.pinning.dialog.TapestryRow;
import com.garridex.pinning.PinningParser;

public class PinningActivity extends Activity {

    private PinningDialogView mPickerView;
    private boolean mParsed;
    /** The parsed content; null after parsing when nothing can be pinned. */
    private PinningParser.Job mJob;
    /** The chosen destination; null until chosen. */
    private String mParentGuid;
    private String mParentName;
    private boolean mNewTapestry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPickerView = new PinningDialogView(this, LauncherModel.getCurrentTapestryGuid(), false,
                false, null, null);
        mPickerView.setOnDoneClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TapestryRow row = mPickerView.getSelectedItem();
                if (row != null) {
                    setDestination(row.getId(), row.getTitle(), false);
                }
            }
        });
        mPickerView.setOnCancelClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mPickerView.setOnHeaderClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCreateTapestry();
            }
        });
        setContentView(mPickerView);

        final Context appContext = getApplicationContext();
        final Intent shared = getIntent();
        new AsyncTask<Void, Void, PinningParser.Job>() {
            @Override
            protected PinningParser.Job doInBackground(Void... params) {
                return PinningParser.parse(appContext, shared);
            }

            @Override
            protected void onPostExecute(PinningParser.Job job) {
                if (isFinishing()) {
                    return;
                }
                mJob = job;
                mParsed = true;
                pinWhenReady();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Going back from the create-tapestry view returns to the picker. */
    @Override
    public void onBackPressed() {
        if (mPickerView.getParent() == null) {
            setContentView(mPickerView);
        } else {
            super.onBackPressed();
        }
    }

    private void showCreateTapestry() {
        setContentView(new CreateTapestryDialog(this, mPickerView.getDataSet(),
                new TapestryCreateListener() {
                    public void onTapestryCreate(TapestryInfo tapestryInfo, int depthLevel) {
                        setDestination(tapestryInfo.guid, tapestryInfo.title, true);
                    }

                    public void onCancel() {
                        setContentView(mPickerView);
                    }
                }));
    }

    private void setDestination(String guid, String name, boolean newTapestry) {
        mParentGuid = guid;
        mParentName = name;
        mNewTapestry = newTapestry;
        pinWhenReady();
    }

    private void pinWhenReady() {
        if (!mParsed) {
            return;
        }
        if (mJob == null) {
            Toast toast = Toast.makeText(this, R.string.pin_unsupported, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        } else if (mParentGuid != null) {
            // The application context outlives this activity, which finishes at once.
            new PinningController().asyncPin(getApplicationContext(), mJob.type, mJob.data,
                    mParentGuid, mParentName, mNewTapestry);
            finish();
        }
    }
}
