/*
 * Signals the read card UI to update, either with a screens JSON payload or with none.
 */
package com.fenvevo.merchant.events;

import android.text.TextUtils;

public class UpdateReadCardUiEvent {
	private String mScreensJson;

    public UpdateReadCardUiEvent() {}
	public UpdateReadCardUiEvent(String screensJson) {
		mScreensJson = screensJson;
	}

	/**
	 * Returns false for the no-argument constructor, for null and for an empty string, so callers
	 * should check this before parsing.
	 */
	public boolean hasScreens() {
		return !TextUtils.isEmpty(mScreensJson);
	}

	public String getScreensJson() {
		return mScreensJson;
	}
}
