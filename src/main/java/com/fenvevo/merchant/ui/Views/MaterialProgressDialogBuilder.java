/*
 * Collects dialog options through chained setters, each returning the builder, and turns them into
 * an AlertDialog in create(). create() inflates either the horizontal or the default progress
 * layout, hides the message view when no message was given, and passes the cancel flag and both
 * listeners to the platform builder. Each create() call makes a new view and dialog from the
 * current settings.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.R;

/**
 * A builder for the Material Progress Dialog.
 */
public class MaterialProgressDialogBuilder {

    private final Context mContext;

    private String mMessage;
    private DialogInterface.OnCancelListener mCancelListener;
    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * Defaults to false, so dialogs cannot be cancelled unless setCancelable(true) is called.
     */
    private boolean mIsCancelable;
    private boolean mIsHorizontal;

    public MaterialProgressDialogBuilder(Context context) {
        mContext = context;
    }

    public MaterialProgressDialogBuilder setMessage(String message) {
        mMessage = message;
        return this;
    }

    public MaterialProgressDialogBuilder setMessage(int messageRes) {
        // Resolves the resource now through the builder's context; an unknown id throws from
        // getString.
        mMessage = mContext.getString(messageRes);
        return this;
    }

    public MaterialProgressDialogBuilder setCancelable(boolean isCancelable) {
        mIsCancelable = isCancelable;
        return this;
    }

    public MaterialProgressDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        mCancelListener = cancelListener;
        return this;
    }

    public MaterialProgressDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
        return this;
    }

    public MaterialProgressDialogBuilder setHorizontal(boolean isHorizontal) {
        mIsHorizontal = isHorizontal;
        return this;
    }

    public AlertDialog create() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = mIsHorizontal ?
                R.layout.material_progress_dialog_horizontal :
                R.layout.material_progress_dialog;
        // No parent is given because the dialog will host the view.
        ViewGroup layout = (ViewGroup) inflater.inflate(layoutId, null);
        TextView textView = (TextView) layout.findViewById(R.id.tv_message);
        // Both null and an empty string hide the message with GONE, so it takes no space in the
        // layout.
        if (TextUtils.isEmpty(mMessage)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(mMessage);
        }
        return new AlertDialog.Builder(mContext)
                .setView(layout)
                .setCancelable(mIsCancelable)
                .setOnCancelListener(mCancelListener)
                .setOnDismissListener(mDismissListener)
                .create();
    }
}
