/*
 * Dynamic checkout event requesting confirmation of a transaction, identified by a numeric id and
 * a status. It passes a null directive to the parent, so getDirective returns null unless
 * setDirective is called later.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

public class ConfirmCheckoutRequestEvent extends DynamicCheckoutEvent {

    private final int mTransactionId;
    private final TransactionStatus mStatus;

    public ConfirmCheckoutRequestEvent(int transactionId, TransactionStatus status, RpcEventProgressHelper.RpcEventHandler handler) {
        super(null, handler);
        mTransactionId = transactionId;
        mStatus = status;
    }

    public int getTransactionId() {
        return mTransactionId;
    }

    public TransactionStatus getStatus() {
        return mStatus;
    }
}
