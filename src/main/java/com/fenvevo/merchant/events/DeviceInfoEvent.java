/*
 * Payment event that pairs a reader response with checkout response data and passes the progress
 * handler up to PaymentEvent.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

public class DeviceInfoEvent extends PaymentEvent {

    private final ReaderResponse mReaderResponse;
    private CheckoutResponseData mCheckoutData;
    public DeviceInfoEvent(CheckoutResponseData checkoutData, ReaderResponse data, RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mCheckoutData = checkoutData;
        mReaderResponse = data;
    }

    public ReaderResponse getReaderResponse() {
        return mReaderResponse;
    }

    public CheckoutResponseData getCheckoutData() {
        return mCheckoutData;
    }

    @Override
    public String toString() {
        // Only the reader response is wrapped in single quotes, so the output reads
        // DeviceInfoEvent{mReaderResponse='…', mCheckoutData=…}.
        return "DeviceInfoEvent{" +
                "mReaderResponse='" + mReaderResponse + '\'' +
                ", mCheckoutData=" + mCheckoutData +
                '}';
    }
}
