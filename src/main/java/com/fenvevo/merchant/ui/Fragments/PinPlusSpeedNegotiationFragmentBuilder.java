/*
 * Stores the estimated duration under a fixed key in an argument Bundle and builds the
 * speed-negotiation fragment with it. injectArguments, called from the fragment's onCreate, copies
 * the value back into mEstimatedDurationApproxMinutes.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

public final class PinPlusSpeedNegotiationFragmentBuilder {
    private final Bundle mArguments = new Bundle();

    public PinPlusSpeedNegotiationFragmentBuilder(int estimatedDurationApproxMinutes) {

        mArguments.putInt("estimatedDurationApproxMinutes", estimatedDurationApproxMinutes);
    }

    public static PinPlusSpeedNegotiationFragment newPinPlusSpeedNegotiationFragment(int estimatedDurationApproxMinutes) {
        return new PinPlusSpeedNegotiationFragmentBuilder(estimatedDurationApproxMinutes).build();
    }

    /**
     * Requires both an arguments Bundle and the key to be present, and throws
     * IllegalStateException otherwise. Checking containsKey matters because getInt would quietly
     * return 0 for a missing key.
     */
    static final void injectArguments(PinPlusSpeedNegotiationFragment fragment) {
        Bundle args = fragment.getArguments();

        if (args == null) {
            throw new IllegalStateException("No arguments set");
        }

        if (!args.containsKey("estimatedDurationApproxMinutes")) {
            throw new IllegalStateException("required argument estimatedDurationApproxMinutes is not set");
        }

        fragment.mEstimatedDurationApproxMinutes = args.getInt("estimatedDurationApproxMinutes");
    }

    public final PinPlusSpeedNegotiationFragment build() {
        PinPlusSpeedNegotiationFragment fragment = new PinPlusSpeedNegotiationFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
