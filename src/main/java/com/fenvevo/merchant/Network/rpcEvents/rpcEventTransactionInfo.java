package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.Transaction;

/**
 * A response that carries a transaction.
 */
public interface rpcEventTransactionInfo {
    Transaction getTransaction();
}
