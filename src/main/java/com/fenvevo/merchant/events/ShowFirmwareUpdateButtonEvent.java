/*
 * Immutable event carrying a single show-button flag, set once in the constructor and read through
 * getShowButton or toString.
 */
package com.fenvevo.merchant.events;

public class ShowFirmwareUpdateButtonEvent {

	private final boolean mShowButton;

	public ShowFirmwareUpdateButtonEvent(boolean showButton) {
		mShowButton = showButton;
	}

	public boolean getShowButton() {
		return mShowButton;
	}

	@Override
	public String toString() {
		return "ShowFirmwareUpdateButtonEvent{mShowButton=" + mShowButton + '}';
	}
}
