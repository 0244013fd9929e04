/*
 * Builds a modal progress dialog and shows it at once. The message is given as text, as a string
 * resource, or as the default processing text. Callers get the dialog already visible and must
 * dismiss it themselves.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;

public class ProgressDialogHelper {

    private static Dialog createDialog(@NonNull Context context, String message) {
        Dialog dialog = new MaterialProgressDialogBuilder(context).setMessage(message).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static Dialog getDialog(@NonNull Context context, String message) {
        return createDialog(context, message);
    }

    /**
     * Resolves the resource id through the context before delegating, so an unknown id fails here.
     */
    public static Dialog getDialog(@NonNull Context context, int msgId) {
        return getDialog(context, context.getString(msgId));
    }

    public static Dialog getProcessingDialog(@NonNull Context context) {
        return getDialog(context, R.string.L10N_App_Processing);
    }

}
