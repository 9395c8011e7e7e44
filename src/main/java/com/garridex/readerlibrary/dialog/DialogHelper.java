/*
 * Builds confirmation dialogs with a title, a text body and two or three buttons. Each button runs
 * its PostDialogRunner; the runner can reach the dialog through getDialog() to dismiss it.
 * Cancelling the dialog (back key) runs the last runner, the same as its cancel button.
 */
package com.garridex.readerlibrary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garridex.readerlibrary.R;

public class DialogHelper {

    /**
     * Work to run when a dialog button is pressed; getDialog() gives the dialog it belongs to.
     */
    public abstract static class PostDialogRunner implements Runnable {
        private Dialog mDialog;

        public Dialog getDialog() {
            return mDialog;
        }
    }

    public static Dialog createTextBodyDialog(Context context, PostDialogRunner positive,
                                              PostDialogRunner negative, String title, String body,
                                              String positiveLabel, String negativeLabel) {
        BaseDialog dialog = createDialog(context, R.layout.arl__two_button_footer, title, body);
        bindButton(dialog, DialogInterface.BUTTON_POSITIVE, positiveLabel, positive);
        bindButton(dialog, DialogInterface.BUTTON_NEGATIVE, negativeLabel, negative);
        return dialog;
    }

    /**
     * The runners and labels pair up in order: first, second, then the cancel-like third.
     */
    public static Dialog createThreeButtonDialog(Context context, PostDialogRunner first,
                                                 PostDialogRunner second, PostDialogRunner third,
                                                 String title, String body, String firstLabel,
                                                 String secondLabel, String thirdLabel) {
        BaseDialog dialog = createDialog(context, R.layout.arl__three_button_footer, title, body);
        bindButton(dialog, DialogInterface.BUTTON_POSITIVE, firstLabel, first);
        bindButton(dialog, DialogInterface.BUTTON_NEUTRAL, secondLabel, second);
        bindButton(dialog, DialogInterface.BUTTON_NEGATIVE, thirdLabel, third);
        return dialog;
    }

    private static BaseDialog createDialog(Context context, int footerLayout, String title, String body) {
        BaseDialog dialog = new BaseDialog(context, 0, R.layout.arl__two_button_text_body, footerLayout);
        dialog.setHeaderTitle(title);
        ((TextView) dialog.findViewById(R.id.two_button_body_text)).setText(body);
        return dialog;
    }

    private static void bindButton(final BaseDialog dialog, int which, String label,
                                   final PostDialogRunner runner) {
        Button button = dialog.getButton(which);
        button.setText(label);
        if (runner != null) {
            runner.mDialog = dialog;
        }
        final Runnable action = runner != null ? runner : new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    action.run();
                }
            });
        }
    }
}
