/*
 * Builds the module's custom-styled dialogs: a loading dialog whose message can be changed later,
 * a two-button confirm dialog and a one-button confirm dialog. Each builder fills the layout's
 * text views, wires the buttons to the caller's DialogInterface listeners and returns the dialog
 * without showing it, so callers must call show() themselves.
 */
package com.valnofen.usermodule.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnofen.usermodule.R;

public class DialogUtil {

    /**
     * Touching outside the dialog does not close it, but the back key still can, because
     * setCancelable is left at its default.
     */
    public static Dialog getLoadingDialog(Context context, String text) {
        Dialog dialog = new Dialog(context, R.style.CustumDialog);
        dialog.setContentView(R.layout.dlg_1_login);
        dialog.setCanceledOnTouchOutside(false);

        TextView textView = (TextView) dialog.findViewById(R.id.tv_dialog_login_text);
        textView.setText(text);

        return dialog;
    }

    /**
     * Only works on a dialog made by getLoadingDialog, because it looks up that layout's text
     * view; on any other dialog findViewById returns null and setText throws.
     */
    public static void updateLoadingDialog(Dialog dialog, String text) {
        dialog.setCanceledOnTouchOutside(false);

        TextView textView = (TextView) dialog.findViewById(R.id.tv_dialog_login_text);
        textView.setText(text);
    }

    public static Dialog getPositiveNegativeDialog(Context context, CharSequence title, CharSequence content,
                                                   CharSequence positiveText, CharSequence negativeText,
                                                   DialogInterface.OnClickListener positiveListener,
                                                   DialogInterface.OnClickListener negativeListener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dlg_positive_negative, null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.text_view_confirm_title);
        TextView contentTextView = (TextView) dialogView.findViewById(R.id.text_view_confirm_content);
        Button positiveButton = (Button) dialogView.findViewById(R.id.button_confirm_positive);
        Button negativeButton = (Button) dialogView.findViewById(R.id.button_confirm_negative);

        titleTextView.setText(title);
        contentTextView.setText(content);
        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);

        final Dialog dialog = new Dialog(context, R.style.CustumDialog);
        dialog.setContentView(dialogView);

        // The positive button does not dismiss the dialog. The listener receives the dialog and
        // the value 0 and must close it itself if that is wanted. A null listener makes the button
        // do nothing.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener == null) {
                    return;
                }
                positiveListener.onClick(dialog, 0);
            }
        });

        // The dialog is always dismissed before the listener runs, so it closes even when the
        // listener is null. The listener then receives the value 1.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (negativeListener == null) {
                    return;
                }
                negativeListener.onClick(dialog, 1);
            }
        });

        return dialog;
    }

    public static Dialog getConfirmDialog(Context context, CharSequence title, CharSequence content,
                                          CharSequence positiveText, DialogInterface.OnClickListener positiveListener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dlg_confirm, null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.text_view_confirm_title);
        TextView contentTextView = (TextView) dialogView.findViewById(R.id.text_view_confirm_content);
        Button positiveButton = (Button) dialogView.findViewById(R.id.button_confirm_positive);
        titleTextView.setText(title);
        contentTextView.setText(content);
        positiveButton.setText(positiveText);

        final Dialog dialog = new Dialog(context, R.style.CustumDialog);
        dialog.setContentView(dialogView);

        // As in the two-button dialog, tapping the button leaves the dialog open unless the
        // listener dismisses it, so with a null listener the button cannot close it.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener == null) {
                    return;
                }
                positiveListener.onClick(dialog, 0);
            }
        });

        return dialog;
    }
}
