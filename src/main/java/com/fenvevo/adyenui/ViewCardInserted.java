package com.fenvevo.adyenui;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Shows the card standing in the terminal, with no animation.
 */
class ViewCardInserted extends RelativeLayout {

    public ViewCardInserted(Context context) {
        super(context);
        inflate(context, R.layout.card_inserted_view, this);
    }
}
