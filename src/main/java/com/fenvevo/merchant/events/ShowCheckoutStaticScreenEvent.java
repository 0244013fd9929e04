package com.fenvevo.merchant.events;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.FlowState;

/**
 * Global event for passing the static screen name to be visualized.
 * To define a new screen, add the respective name to the {@link FlowState.StaticScreen} enum.
 */
public class ShowCheckoutStaticScreenEvent {

    private final String mScreenName;

    private final Bundle mExtras;

    public ShowCheckoutStaticScreenEvent(FlowState.StaticScreen screenName) {
        // No extras, so getExtras returns null for this constructor.
        this(screenName, null);
    }

    public ShowCheckoutStaticScreenEvent(FlowState.StaticScreen screenName, Bundle extras) {
        // Kept as the enum's string form. A null screenName throws NullPointerException here.
        mScreenName = screenName.toString();
        mExtras = extras;
    }

    public String getScreenName() {
        return mScreenName;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
