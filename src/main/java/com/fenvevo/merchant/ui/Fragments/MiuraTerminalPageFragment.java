/*
 * One page per Miura terminal: it shows the reader's model image, marks the default reader with a
 * green circle, and on tap opens a dialog offering forget or set-as-default actions. Those actions
 * go through the hosting MiuraSetupActivity's presenter, so the fragment relies on being inside
 * that activity. Setting the default is asynchronous: a progress dialog stays up until the
 * presenter's listener reports completion or error, and an error then shows an alert on the UI
 * thread.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvevo.adyen.AdyenClient;
import com.fenvevo.adyen.MiuraTerminal;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;

public class MiuraTerminalPageFragment extends Fragment {

  /**
   * Bundle key shared by newInstance and onCreate; both must use it for the terminal to
   * round-trip.
   */
  private static final String EXTRA_MIURA_TERMINAL = "miura_terminal";

  private ImageView mMiuraFrontView;
  private ImageView mBackgroundView;
  private RelativeLayout mContainer;

  private MiuraTerminal mMiuraTerminal;

  public static MiuraTerminalPageFragment newInstance(MiuraTerminal miuraTerminal) {
    Bundle args = new Bundle();
    args.putSerializable(EXTRA_MIURA_TERMINAL, miuraTerminal);

    MiuraTerminalPageFragment fragment = new MiuraTerminalPageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getArguments is non-null only when the fragment came from newInstance; a fragment
    // constructed directly would throw NullPointerException here.
    mMiuraTerminal = (MiuraTerminal) getArguments().getSerializable(EXTRA_MIURA_TERMINAL);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_miura_reader_page, container, false);

    mMiuraFrontView = (ImageView) root.findViewById(R.id.iv_miura_front);
    mBackgroundView = (ImageView) root.findViewById(R.id.iv_background);
    mContainer = (RelativeLayout) root.findViewById(R.id.container);

    // The page image depends on the reader model; only M06 and M10 are drawn, and other types
    // throw IllegalArgumentException while the view is being built.
    switch (mMiuraTerminal.getType()) {
      case M06:
        mMiuraFrontView.setImageResource(R.drawable.setup_m6_terminal);
        break;
      case M10:
        mMiuraFrontView.setImageResource(R.drawable.setup_m10_terminal);
        break;
      default:
        throw new IllegalArgumentException("Type " + mMiuraTerminal.getType() + " is not supported");
    }

    // Only the default reader gets the green circle; non-default readers get no background image
    // set here.
    if (mMiuraTerminal.isDefault()) {
      mBackgroundView.setImageResource(R.drawable.setup_green_background_circle);
    }

    mContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        showOptionsDialog(mMiuraTerminal.getName());
      }
    });

    return root;
  }

  private void setDefaultDevice(final String deviceName) {
    // The progress dialog is created before the request and dismissed in both callbacks, after the
    // success or failure handling.
    final Dialog processingIndicator = ProgressDialogHelper.getDialog(getActivity(), getString(R.string.sumup_miura_terminal_set_default_in_progress, deviceName));

    ((MiuraSetupActivity) getActivity()).getMiuraSetupPresenter().setDefaultDevice(mMiuraTerminal.getAddress(), new AdyenClient.DefaultDeviceSelectionListener() {
      @Override
      public void onComplete() {
        ((MiuraSetupActivity) getActivity()).getMiuraSetupPresenter().onSetDefaultSuccessful();
        processingIndicator.dismiss();
      }

      @Override
      public void onError(final String errorMessage) {
        // Shows the failure alert first, then logs and dismisses the progress dialog; the alert
        // itself is posted to the UI thread.
        handleSetDefaultDeviceFailed(deviceName);
        Log.e("Can not connect to the device : " + errorMessage);
        processingIndicator.dismiss();
      }
    });
  }

  private void handleSetDefaultDeviceFailed(final String deviceName) {
    // runOnUiThread lets the alert be shown even when the listener is called from a background
    // thread.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.sumup_miura_terminal_set_default_failed_title))
            .setMessage(getString(R.string.sumup_miura_terminal_set_default_failed_message, deviceName))
            .setPositiveButton(getString(R.string.sumup_ok), null)
            .show();
      }
    });
  }

  /**
   * Passes the display name, not the address, to the presenter's forgetDevice, while
   * setDefaultDevice passes the address.
   */
  private void forgetDevice(String deviceName) {
    ((MiuraSetupActivity) getActivity()).getMiuraSetupPresenter().forgetDevice(deviceName);
  }

  private void showOptionsDialog(final String deviceName) {
    // The Done button just closes the dialog; being cancelable lets back or outside taps dismiss
    // it too.
    final AlertDialog.Builder optionsDialogBuilder = new AlertDialog.Builder(getActivity())
        .setPositiveButton(getString(R.string.L10N_Done), null)
        .setCancelable(true);

    // The default reader only offers forget, on the negative button; other readers offer forget on
    // the neutral button and set-as-default on the negative one.
    if (mMiuraTerminal.isDefault()) {
      optionsDialogBuilder
          .setTitle(getString(R.string.selected_card_reader_title))
          .setMessage(getString(R.string.selected_card_reader_message, deviceName))
          .setNegativeButton(getString(R.string.sumup_miura_setup_forget), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              forgetDevice(deviceName);
            }
          });
    } else {
      optionsDialogBuilder
          .setTitle(getString(R.string.available_card_reader_title))
          .setMessage(getString(R.string.available_card_reader_message, deviceName))
          .setNeutralButton(getString(R.string.sumup_miura_setup_forget), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              forgetDevice(deviceName);
            }
          })
          .setNegativeButton(getString(R.string.sumup_miura_setup_set_default), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              setDefaultDevice(deviceName);
            }
          });
    }

    optionsDialogBuilder.show();
  }

}
