/*
 * Copies transaction data from RPC responses into the shared OrderModel singleton. A receipt-data
 * response supplies the transaction identifiers and merchant code, and a transaction-info response
 * supplies the whole transaction. The private constructor limits the class to static use.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventReceiptDataResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;

public class TransactionHelper {
    private TransactionHelper() {
    }

    public static void storeTransactionIdsForOrder(rpcEventReceiptDataResponse response) {
        OrderModel model = OrderModel.Instance();
        model.setTransactionId(response.getCheckoutTransactionId());
        model.setTransactionCode(response.getTransactionCode());
        model.setServerTransactionId(response.getServerTransactionId());
        model.setMerchantCode(response.getMerchantCode());
    }

    public static void storeTransactionInfo(rpcEventTransactionInfo response) {
        OrderModel.Instance().setTransaction(response.getTransaction());
    }

}
