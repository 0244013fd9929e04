/*
 * Waiting screen shown during speed negotiation. It shows an estimated duration in minutes that it
 * reads from its arguments, and keeps the screen on while the fragment is resumed.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.WindowManager;

import com.fenvevo.merchant.R;

public class PinPlusSpeedNegotiationFragment extends PinPlusSetupStatusFragment {

    /**
     * Set by injectArguments in onCreate and formatted into the status text, so a value of 5 puts
     * 5 into the localized message.
     */
    int mEstimatedDurationApproxMinutes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws IllegalStateException if the fragment was created without the builder's
        // arguments.
        PinPlusSpeedNegotiationFragmentBuilder.injectArguments(this);
    }

    public static PinPlusSpeedNegotiationFragment newInstance(int estimatedDurationApproxMinutes) {
        return PinPlusSpeedNegotiationFragmentBuilder.newPinPlusSpeedNegotiationFragment(estimatedDurationApproxMinutes);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with clearFlags in onPause, so the screen stays on only while this screen is in
        // the foreground.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_please_wait;
    }

    @Override
    protected String getStatusText() {
        return String.format(getString(R.string.sumup_pp_setup_speed_negotiation), mEstimatedDurationApproxMinutes);
    }

}
