/*
 * Carries a request to cancel the current payment: the cancel reason, the result handler passed to
 * PaymentEvent, and optionally the reader responses gathered so far. The transaction id is read
 * from OrderModel's shared instance while the event is being built, and every field is then fixed.
 */
package com.fenvevo.merchant.events;

import android.support.annotation.Nullable;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class SendCancelPaymentEvent extends PaymentEvent {
    private final String mTransactionId;
    private final EmvCancelReason mReason;

    private final List<ReaderResponse> mReaderResponses;

    public SendCancelPaymentEvent(EmvCancelReason reason, RpcEventProgressHelper.RpcEventHandler handler) {
        // Delegates with null reader responses, so getReaderResponses returns null for events
        // built this way.
        this(reason, handler, null);
    }

    public SendCancelPaymentEvent(EmvCancelReason reason, RpcEventProgressHelper.RpcEventHandler handler, @Nullable List<ReaderResponse> readerResponses) {
        super(handler);
        // Copies the id at construction time, so a later change to the order's transaction id does
        // not alter an event already created.
        mTransactionId = OrderModel.Instance().getTransactionId();
        mReason = reason;
        mReaderResponses = readerResponses;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public EmvCancelReason getReason() {
        return mReason;
    }

    /**
     * Returns the list reference given to the constructor, or null when the two-argument
     * constructor was used.
     */
    public List<ReaderResponse> getReaderResponses() {
        return mReaderResponses;
    }

    @Override
    public String toString() {
        return "SendCancelPaymentEvent{" +
                "mTransactionId='" + mTransactionId + '\'' +
                ", mReason=" + mReason +
                ", mReaderResponses=" + mReaderResponses +
                '}';
    }
}
