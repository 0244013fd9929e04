/*
 * Base for setup screens that show one image and one line of text. createInstructionView inflates
 * a shared layout and fills both views from the subclass hooks getStatusText and
 * getStatusImageResource. The views are kept in fields and exposed through getters, which return
 * null until createInstructionView has run.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.merchant.R;

public abstract class MiuraSetupStatusFragment extends MiuraSetupFragment {

  protected ImageView mStatusImageView;
  protected TextView mStatusTextView;

  @Override
  protected View createInstructionView(final ViewGroup container) {
    final View root = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_generic_status, container, false);
    mStatusTextView = (TextView) root.findViewById(R.id.tv_status);
    mStatusImageView = (ImageView) root.findViewById(R.id.iv_status);
    mStatusTextView.setText(getStatusText());
    mStatusImageView.setImageResource(getStatusImageResource());

    return root;
  }

  abstract protected String getStatusText();
  abstract protected int getStatusImageResource();

  public TextView getStatusTextView() {
    return mStatusTextView;
  }

  public ImageView getStatusImageView() {
    return mStatusImageView;
  }
}
