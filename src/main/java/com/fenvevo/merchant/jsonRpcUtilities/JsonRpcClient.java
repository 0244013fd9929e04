package com.fenvevo.merchant.jsonRpcUtilities;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;

import org.json.JSONObject;

/**
 * Sends an rpcAction and returns the response envelope; never null.
 */
public interface JsonRpcClient {
    JSONObject callObject(rpcAction action);
}
