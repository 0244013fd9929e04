package com.fenvevo.adyenui;

import android.content.Context;
import android.view.ViewGroup;

public class PaylevenTools {

    /**
     * Shows the adyen animations on top of a given view according to the payment state.
     * @param context Current activity context
     * @param viewToShowAnimation View where the animation is going to be visible
     * @param paymentProgressState The new payment state
     */
    public static void showPaymentProgressAnimation(Context context, ViewGroup viewToShowAnimation, String paymentProgressState) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        if (viewToShowAnimation == null) {
            throw new IllegalArgumentException("view can not be null");
        }

        // An empty string would otherwise reach the switch and fail with only the generic state
        // message.
        if (paymentProgressState == null || paymentProgressState.isEmpty()) {
            throw new IllegalArgumentException("payment progress state can not be null or empty");
        }

        Animation.showPaymentProgressState(context, viewToShowAnimation, paymentProgressState);
    }

    /**
     * Shows to the payer that the terminal is being prepared for use.
     *
     * @param context Current activity context
     * @param viewToShowAnimation View where the animation is going to be visible
     */
    public static void showDevicePreparation(Context context, ViewGroup viewToShowAnimation){
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        if (viewToShowAnimation == null) {
            throw new IllegalArgumentException("view can not be null");
        }

        Animation.showPaymentProgressState(context, viewToShowAnimation, "DEVICE_PREPARATION");
    }
}
