/*
 * Carries the reader's result for the current payment, together with the transaction id that
 * OrderModel's shared instance reports at construction. The result is either a list of reader
 * responses or a single processing result code, and the public constructors set exactly one of
 * them.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class SendReaderResponseEvent extends PaymentEvent {
    private final String mTransactionId;
    private List<ReaderResponse> mReaderResponses;
    private Integer mProcessingResult;

    /**
     * Shared by both public constructors. Setting the transaction id here means every event takes
     * it from the order at creation time.
     */
    SendReaderResponseEvent(RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mTransactionId = OrderModel.Instance().getTransactionId();
    }

    public SendReaderResponseEvent(Integer processingResult, RpcEventProgressHelper.RpcEventHandler handler) {
        this(handler);
        mProcessingResult = processingResult;
        // Clearing the list keeps exactly one payload per event, so the receiver can branch on
        // which getter returns non-null.
        mReaderResponses = null;
    }

    public SendReaderResponseEvent(List<ReaderResponse> readerResponses, RpcEventProgressHelper.RpcEventHandler handler) {
        this(handler);
        mProcessingResult = null;
        // Boxed Integer so the processing result can be null when only the reader responses are
        // sent.
        mReaderResponses = readerResponses;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public List<ReaderResponse> getReaderResponses() {
        return mReaderResponses;
    }

    public Integer getProcessingResult() {
        return mProcessingResult;
    }

    @Override
    public String toString() {
        // The processing result is printed under the label mResponse.
        return "SendReaderResponseEvent{" +
                "mTransactionId='" + mTransactionId + '\'' +
                ", mReaderResponses=" + mReaderResponses +
                ", mResponse=" + mProcessingResult +
                '}';
    }
}
