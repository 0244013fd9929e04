package com.fenvevo.adyenui;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Shows the terminal alone, with no animation.
 */
class ViewTerminal extends RelativeLayout {

    public ViewTerminal(Context context) {
        super(context);
        inflate(context, R.layout.terminal_view, this);
    }
}
