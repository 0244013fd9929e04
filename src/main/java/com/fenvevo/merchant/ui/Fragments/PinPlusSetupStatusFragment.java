/*
 * Status-style setup screen: createInstructionView inflates a generic status layout and fills its
 * text and image from two abstract hooks that subclasses implement. It keeps both views in fields
 * so subclasses or callers can change them after creation.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.merchant.R;

public abstract class PinPlusSetupStatusFragment extends PinPlusSetupFragment {

    protected TextView mStatusTextView;
    protected ImageView mStatusImageView;

    @Override
    protected View createInstructionView(ViewGroup parent) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_generic_status, parent, false);
        mStatusTextView = (TextView) v.findViewById(R.id.tv_status);
        mStatusImageView = (ImageView) v.findViewById(R.id.iv_status);

        // The hooks run while the view is built, so any subclass state they read, such as injected
        // or argument fields, must already be set.
        mStatusTextView.setText(getStatusText());
        mStatusImageView.setImageResource(getStatusImageResource());

        return v;
    }

    protected abstract String getStatusText();

    protected abstract int getStatusImageResource();

    /**
     * Returns null until createInstructionView has run.
     */
    public TextView getStatusTextView() {
        return mStatusTextView;
    }

    public ImageView getStatusImageView() {
        return mStatusImageView;
    }

}
