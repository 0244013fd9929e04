/*
 * Exposes merchant account and terminal id shared by several request types.
 */
package com.adyen.services.posregister;

public interface MerchantTerminalInfo {
    String getMerchantAccount();

    String getTerminalId();
}
