/*
 * Failure screen shown when the reader connection fails. Its status text includes the support
 * phone number from the injected UserModel, the left button starts a dial action, and the right
 * button resets the activity's fragment counter and retries with the current connection mode. For
 * PINPLUS_GMX readers it also adds a button that asks the activity to switch between Bluetooth
 * Smart and cable.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import javax.inject.Inject;

public class PinPlusSupportFragment extends PinPlusSetupStatusFragment {

    @Inject
    UserModel mUserModel;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection happens in onCreate, before the view is built, because getStatusText reads
        // mUserModel when the status view is filled.
        CoreState.Instance().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Only GMX readers get the mode switch; for other reader types the view is returned as
        // built by the parent.
        if (getReaderType() == ReaderType.PINPLUS_GMX) {
            LayoutInflater.from(getActivity()).inflate(R.layout.button_switch_mode, (ViewGroup) root);

            TextView switchModeView = (TextView) root.findViewById(R.id.switch_mode);
            // The label offers the other mode: in BLUETOOTH_SMART it offers cable, and in any
            // other mode it offers Bluetooth.
            switchModeView.setText(getCurrentMode() == ConnectionMode.BLUETOOTH_SMART ?
                    R.string.sumup_pp_setup_try_cable : R.string.sumup_pp_setup_try_bluetooth);
            switchModeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PinPlusSetupActivity) getActivity()).switchGmxConnectionMode();
                }
            });
        }

        return root;
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_support;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connection_failed, mUserModel.getUserVisibleSupportPhoneNumber());
    }

    @Override
    protected int getLeftButtonText() {
        return getPhoneButtonTextOrDisable(getActivity());
    }

    @Override
    protected void handleLeftButtonClick() {
        OSUtils.startIntentDialAction(getActivity());
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected int getRightButtonText() {
        return R.string.pp_btn_fw_retry;
    }

    @Override
    protected void handleRightButtonClick() {
        // The counter is reset before the retry. For a cable retry, attemptConnection may first
        // ask for the microphone permission instead of connecting.
        resetFragmentCounter();
        attemptConnection(getCurrentMode());
    }

}
