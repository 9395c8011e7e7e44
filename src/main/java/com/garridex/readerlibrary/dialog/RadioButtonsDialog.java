/*
 * A BaseDialog listing options as single-choice radio rows above a Cancel button. Subclasses call
 * setupRadioButtonsDialog (usually from onStart) with the option labels and the listener for a
 * tap, and mark the current choice through getListView().setItemChecked.
 */
package com.garridex.readerlibrary.dialog;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garridex.readerlibrary.R;

public class RadioButtonsDialog extends BaseDialog {

    private final ListView mListView;

    public RadioButtonsDialog(Context context, int themeResId, boolean cancelable,
                              OnCancelListener cancelListener) {
        super(context, themeResId, R.layout.arl__radio_dialog_body, R.layout.arl__one_button_footer);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public void setupRadioButtonsDialog(String[] options, AdapterView.OnItemClickListener listener) {
        mListView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.arl__radio_item_view,
                R.id.checkedTextView, options));
        mListView.setOnItemClickListener(listener);
    }

    public ListView getListView() {
        return mListView;
    }
}
