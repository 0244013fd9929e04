package com.fenvevo.adyenui;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Shows the terminal while it is being prepared. The progress bar in the layout animates itself.
 */
class DevicePreparationView extends RelativeLayout {

    public DevicePreparationView(Context context) {
        super(context);
        inflate(context, R.layout.device_preparation_view, this);
    }
}
