/*
 * Status screen shown when the audio cable is not connected. The inherited button retries in the
 * current mode. On devices that support Bluetooth LE, it also adds a button that asks the setup
 * activity to switch the reader's connection mode.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.OSUtils;

public class PinPlusNoAudioCableFragment extends PinPlusGenericConnectFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the base layout first; this method only appends to it.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // The switch option is offered only when the device supports Bluetooth LE; otherwise the
        // screen keeps only the connect button.
        if(OSUtils.isBTLECapable(getActivity())){
            // With a root given and no attach flag, inflate attaches the button to the root, so it
            // is added as the root's last child. This requires the base view to be a ViewGroup.
            LayoutInflater.from(getActivity()).inflate(R.layout.button_switch_mode, (ViewGroup) result);
            TextView modeSwitchBtn = (TextView) result.findViewById(R.id.switch_mode);
            modeSwitchBtn.setText(R.string.sumup_pp_setup_try_bluetooth);
            modeSwitchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PinPlusSetupActivity activity = (PinPlusSetupActivity) getActivity();
                    // The host must be a PinPlusSetupActivity, which handles the mode switch.
                    activity.switchGmxConnectionMode();
                }
            });
        }
        return result;
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_please_wait;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.pp_setup_cable_disconnected);
    }
}
