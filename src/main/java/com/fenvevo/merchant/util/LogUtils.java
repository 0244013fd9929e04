/*
 * Sends the given text to the backend as a log action through the shared rpcManager, passing null
 * as the second argument.
 */
package com.fenvevo.merchant.util;

import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;

public class LogUtils {
    public static String ADYEN_LOG = "adyen";

    public static void sendLogToBackend(String succeed) {
        rpcManager.Instance().postAction(new rpcActionLog(succeed), null);
    }
}
