/*
 * Holds the transaction list plus the credentials it inherits; setTransactions and
 * getTransactionList share one field and keep the caller's list as given.
 */
package com.adyen.services.posregistersync;

import java.util.List;

/** Submits the transactions of batches to the provider. */
public class TransactionSyncRequest extends AbstractSyncRequest {

    private List<TransactionItem> transactionList;

    public List<TransactionItem> getTransactionList() {
        return transactionList;
    }

    public void setTransactions(List<TransactionItem> transactions) {
        this.transactionList = transactions;
    }
}
