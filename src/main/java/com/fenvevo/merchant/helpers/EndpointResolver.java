/*
 * Sets the base URL and target path on an rpcAction, from either a directive or a bare API value.
 * Each gateway API has a default path that is used when no endpoint is given. A directive's own
 * endpoint replaces that default, except for TXGW_ADYEN_PAYMENT, whose path is fixed. Any API
 * without a case throws.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class EndpointResolver {

    private static final String TX_PINPLUS_PAYMENT_ENDPOINT = "api/payment/pinplus/v0";
    private static final String TX_MANUAL_ENTRY_ENDPOINT    = "api/payment/manual_entry/v0";
    private static final String TX_ADYEN_ENDPOINT           = "api/payment/miura-adyen/v0";
    private static final String TX_ECOM_CHIP_ENDPOINT       = "api/payment/ecom/v0";
    private static final String TX_CHIPSIG_ENDPOINT         = "api/payment/chipnsign_pos/v0";
    private static final String TX_READER_FW_ENDPOINT       = "api/reader/get_fw_update/v1";

    /**
     * The directive supplies both the API and an optional endpoint that overrides the default
     * path.
     */
    public static void setActionUrlForDirective(rpcAction action, Directive directive) {
        setActionUrlForApi(action, directive.getApi(), directive.getEndpoint());
    }

    private static void setActionUrlForApi(rpcAction action, Directive.Api api, String endPoint) {
        switch (api) {
            // With no endpoint, TRIANGLE only sets the general API base URL and leaves the target
            // path unset. With an endpoint, it switches to the triangle URL and sets that path.
            case TRIANGLE:
                if (endPoint == null) {
                    action.setBaseUrl(CoreState.getApiBaseUrl());
                    break;
                } else {
                    action.setBaseUrl(CoreState.getApiTriangleUrl());
                    action.setTargetApi(endPoint);
                }
                break;
            case TXGW:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                // A null endpoint falls back to the default. For example, a TXGW directive without
                // an endpoint targets api/payment/chipnsign_pos/v0 on the gateway URL.
                action.setTargetApi(endPoint == null ? TX_CHIPSIG_ENDPOINT : endPoint);
                break;
            case TXGW_READER_FW:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endPoint == null ? TX_READER_FW_ENDPOINT : endPoint);
                break;
            case TXGW_ECOM_READER:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endPoint == null ? TX_ECOM_CHIP_ENDPOINT : endPoint);
                break;
            case TXGW_PINPLUS_READER:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endPoint == null ? TX_PINPLUS_PAYMENT_ENDPOINT : endPoint);
                break;
            case TXGW_MANUAL_ENTRY:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endPoint == null ? TX_MANUAL_ENTRY_ENDPOINT : endPoint);
                break;
            case TXGW_ADYEN_PAYMENT:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                // Any endpoint passed in is ignored here; this API always targets its fixed path.
                action.setTargetApi(TX_ADYEN_ENDPOINT);
                break;
            // Reached for any enum value without a case and throws a RuntimeException naming it. A
            // null api throws a NullPointerException at the switch instead.
            default:
                throw new RuntimeException(String.format("Unknown API endpoint: %s", api));
        }
    }

    /**
     * Entry point without a directive, so every API gets its default path and TRIANGLE only sets
     * the base URL.
     */
    public static void setActionUrlForApi(rpcAction action, Directive.Api api) {
        setActionUrlForApi(action, api, null);
    }
}
