package com.fenvevo.merchant.Network.rpcEvents;

/**
 * A response that carries the identifiers a receipt is requested with.
 */
public interface rpcEventReceiptDataResponse {
    String getCheckoutTransactionId();

    String getTransactionCode();

    String getServerTransactionId();

    String getMerchantCode();
}
