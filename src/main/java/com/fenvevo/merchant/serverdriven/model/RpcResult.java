/*
 * Holds one server RPC response: screens, the ref of the screen to show, payment types, a total,
 * readers, EMV error texts and the last transaction. Screens are looked up by ref through a map
 * that getScreen or getScreenMap builds from the screens list on first use.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RpcResult {

	private List<Screen> screens;

	private String showScreen;

	// list of payment types supported
	private Map<String, Integer> paymentTypes;

	private Integer total;

	private List<Reader> readers;
	private Notification notificationUnmatchedReader;

	private Map<String, String> emvErrors;

	private Map<String, Screen> screenMap;

	private LastTransaction lastTransaction;

	public Map<String, Integer> getPaymentTypes() {
		return paymentTypes;
	}

	public List<Screen> getScreens() {
		return screens;
	}

	public Screen getScreen(String screenRef) {
		if (screenMap == null)
			initScreenMap();

		return screenMap.get(screenRef);
	}

	public Map<String, Screen> getScreenMap() {
		if (screenMap == null)
			initScreenMap();

		return screenMap;
	}

	/**
	 * Built only once, so later changes to the screens list are not reflected. When two screens
	 * share a ref, the later one wins, and a null screens list throws NullPointerException.
	 */
	private void initScreenMap() {
		screenMap = new HashMap<>();

		for (Screen screen : screens) {
			screenMap.put(screen.getRef(), screen);
		}

	}

	public String getShowScreen() {
		return showScreen;
	}

	public List<Reader> getReaders() {
		return readers;
	}

	public void setReaders(List<Reader> readers) {
		this.readers = readers;
	}

	public Integer getTotal() {
		return total;
	}

	public Notification getNotificationUnmatchedReader() {
		return notificationUnmatchedReader;
	}

	public Map<String, String> getEmvErrors() {
		return emvErrors;
	}

	public LastTransaction getLastTransaction() {
		return lastTransaction;
	}

	@Override
	public String toString() {
		// Only the ref of the screen to show is printed, which keeps log lines short.
		return String.format("RpcResult{show_screen=%s}", showScreen);
	}

}
