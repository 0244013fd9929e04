/*
 * Replaces the contents of a container with one newly built view chosen by a payment-progress
 * state string. Each call removes the previous view and builds a fresh one, so the animations in
 * the shown views restart from their beginning whenever the state is shown again. An unknown state
 * throws, and a null state makes the String switch throw NullPointerException.
 */
package com.fenvevo.adyenui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class Animation {

    public static void showPaymentProgressState(Context context, ViewGroup animationContainerView, String paymentProgressState) {
        // The container is cleared before the state is checked, so an unrecognised state leaves it
        // empty when the exception is thrown.
        animationContainerView.removeAllViews();
        View viewToShow = null;
        switch (paymentProgressState) {
            case "STARTED":
                viewToShow = new ViewTerminal(context);
                break;
            case "REQUEST_PRESENT_CARD":
                viewToShow = new ViewPresentCard(context);
                break;
            case "REQUEST_INSERT_CARD":
                viewToShow = new ViewInsertCard(context);
                break;
            case "CARD_INSERTED":
                viewToShow = new ViewCardInserted(context);
                break;
            case "REQUEST_ENTER_PIN":
                viewToShow = new ViewRequestEnterPin(context);
                break;
            case "PIN_ENTERED":
                viewToShow = new ViewPinEntered(context);
                break;
            case "CONTACTLESS_BEEP_OK":
                viewToShow = new ViewBeepOk(context);
                break;
            case "CONTACTLESS_BEEP_FAILED":
                viewToShow = new ViewBeepFailed(context);
                break;
            case "REQUEST_SWIPE_CARD":
                viewToShow = new SwipeCardView(context);
                break;
            // "NONE" gets the same view as "STARTED".
            case "NONE":
                viewToShow = new ViewTerminal(context);
                break;
            case "DEVICE_PREPARATION":
                viewToShow = new DevicePreparationView(context);
                break;
            default:
                throw new IllegalArgumentException("payment progress state is not correct");
        }

        if (viewToShow != null) {
            animationContainerView.addView(viewToShow);
        }
    }

}
