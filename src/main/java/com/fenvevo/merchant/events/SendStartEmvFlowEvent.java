/*
 * Bundles what is needed to start the card reader flow: the checkout response data, the first
 * reader response and the connected device's info, plus the handler passed to PaymentEvent.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

public class SendStartEmvFlowEvent extends PaymentEvent {

	private final ReaderResponse mReaderResponse;
	private CheckoutResponseData mCheckoutData;
	private final CardReaderDeviceInfo mDeviceInfo;

	/**
	 * Unlike the other PaymentEvent subclasses here, this one does not read a transaction id from
	 * OrderModel. It keeps only what the caller passes in.
	 */
	public SendStartEmvFlowEvent(CheckoutResponseData checkoutData, ReaderResponse readerResponse, CardReaderDeviceInfo deviceInfo, RpcEventProgressHelper.RpcEventHandler handler) {
		super(handler);
		mCheckoutData = checkoutData;
		mReaderResponse = readerResponse;
		mDeviceInfo = deviceInfo;
	}

	public ReaderResponse getReaderResponse() {
		return mReaderResponse;
	}

	public CheckoutResponseData getCheckoutData() {
		return mCheckoutData;
	}

	public CardReaderDeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}
}
