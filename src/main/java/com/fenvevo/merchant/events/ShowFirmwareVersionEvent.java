/*
 * Carries a firmware version string for display. toString prints it in quotes, so a null value
 * shows as 'null'.
 */
package com.fenvevo.merchant.events;

public class ShowFirmwareVersionEvent {

	private final String mFirmwareVersion;

	public ShowFirmwareVersionEvent(String firmwareVersion) {
		mFirmwareVersion = firmwareVersion;
	}

	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}

	@Override
	public String toString() {
		return "ShowFirmwareVersionEvent{" +
				"mFirmwareVersion='" + mFirmwareVersion + '\'' +
				'}';
	}
}
