/*
 * Payment event for an application selection. At construction it reads the current transaction id
 * from the order model and extracts the reader parameters from the directive.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

import java.util.Map;

public class SendAppSelectionEvent extends PaymentEvent{
    private final String mTransactionId;
    private final Map<String, Object> mReaderParams;

    public SendAppSelectionEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mTransactionId = OrderModel.Instance().getTransactionId();
        mReaderParams = getReaderParams(directive);
    }

    /**
     * Returns the value under "reader" only when the directive has params, those params contain
     * the key, and the value is a Map; in every other case it returns null. The unchecked cast
     * assumes the map has string keys.
     */
    private Map<String, Object> getReaderParams(final Directive directive) {
        return directive.getParams() != null
                && directive.getParams().containsKey("reader")
                && directive.getParams().get("reader") instanceof Map
                ? (Map<String, Object>)directive.getParams().get("reader") : null;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public Map<String, Object> getReaderParams() {
        return mReaderParams;
    }
}
