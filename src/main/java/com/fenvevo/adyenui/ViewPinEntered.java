package com.fenvevo.adyenui;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Shows the terminal with its keypad done, with no animation.
 */
class ViewPinEntered extends RelativeLayout {

    public ViewPinEntered(Context context) {
        super(context);
        inflate(context, R.layout.pin_entered_view, this);
    }
}
