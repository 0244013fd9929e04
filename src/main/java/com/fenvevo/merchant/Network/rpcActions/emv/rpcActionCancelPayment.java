/*
 * Builds the "cancel" request for a transaction, carrying the reason in its string form and, when
 * given, the reader's raw replies.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import android.support.annotation.Nullable;

import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * RPC action used to cancel a started payment.
 */
public class rpcActionCancelPayment extends rpcActionEmvBase {

    public rpcActionCancelPayment(final String transactionId, final EmvCancelReason reason,
                                  @Nullable final List<ReaderResponse> responsesFromReader) {
        super("cancel", transactionId);
        addKV("reason", reason.toString());
        // A null list is allowed; the base helper then adds no reader parameter.
        addReaderBytes(responsesFromReader);
    }

}
