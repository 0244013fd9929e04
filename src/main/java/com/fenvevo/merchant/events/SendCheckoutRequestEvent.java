package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/**
 * This is used to pass dynamic checkout parameters.
 */
public class SendCheckoutRequestEvent extends DynamicCheckoutEvent {

	private final Params mParams;
	/**
	 * Not final because only two constructors set it, after delegating. It stays null otherwise,
	 * so check hasDeviceInfo before use.
	 */
	private CardReaderDeviceInfo mDeviceInfo;

	/**
	 * Creates a reader event for dynamic checkout
	 * @param directive the dynamic checkout directive
	 * @param deviceInfo information about the connected device
	 * @param handler an EventHandler that manages the result from the reader
	 */
	public SendCheckoutRequestEvent(Directive directive,CardReaderDeviceInfo deviceInfo, RpcEventProgressHelper.RpcEventHandler handler) {
		// Params are null on this path. Only the directive and device info describe the request.
		this(directive, handler, null);
		mDeviceInfo = deviceInfo;
	}
	/**
	 * Reader event for dynamic checkout
	 * @param directive the dynamic checkout directive
	 * @param handler an EventHandler that manages the result from the reader
	 */
	public SendCheckoutRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
		// Leaves both params and device info null.
		this(directive, handler, null);
	}

	/**
	 * Creates a reader event for dynamic checkout flow progress
	 *
	 * @param handler an EventHandler that manages the result from the reader
	 * @param params which determine the type of flow progress request
	 */
	public SendCheckoutRequestEvent(RpcEventProgressHelper.RpcEventHandler handler, Params params,CardReaderDeviceInfo deviceInfo) {
		// The directive is null here. The params alone decide which flow progress request is sent.
		this(null, handler, params);
		mDeviceInfo = deviceInfo;
	}

	/**
	 * @param directive the dynamic checkout server response directive
	 * @param handler an EventHandler that manages the result from the reader
	 * @param params which determine the type of flow progress request
	 */
	public SendCheckoutRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, Params params) {
		super(directive, handler);
		mParams = params;
	}

	public Params getParams() {
		return mParams;
	}

	public boolean hasDeviceInfo() {
		return mDeviceInfo != null;
	}

	public CardReaderDeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}
}
