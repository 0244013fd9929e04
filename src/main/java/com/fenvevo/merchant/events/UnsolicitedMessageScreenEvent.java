/*
 * Delivers a server-provided screen description that arrives outside the normal request and
 * response flow.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.serverdriven.model.Screen;

public class UnsolicitedMessageScreenEvent {

    private final Screen mScreen;

    public UnsolicitedMessageScreenEvent(Screen screen) {
        mScreen = screen;
    }

    public Screen getScreen() {
        return mScreen;
    }
}
