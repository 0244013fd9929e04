package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventRequestReceipt;

import java.util.Map;

/**
 * Action for the TX gateway rpc receipt request.
 */
public class rpcActionRequestReceipt extends rpcAction {
    private static final String sCommand = "requestReceipt";

    /**
     * Creates a new instance of the receipt request action.
     *
     * @param jsonReceiptParameters - parameters to add to the receipt
     * @param transactionCode - transaction code of the receipt
     * @param email - email to send the receipt to
     * @param phone_no - possible phone number for the receipt
     */
    public rpcActionRequestReceipt(Map<String, Object> jsonReceiptParameters,
                                   String transactionCode,
                                   String email,
                                   String phone_no) {
        super(sCommand, "payment");
        addKV("transaction_code", transactionCode);
        addKV("email", email);

        // phone is added only when non-null, while email is always passed to addKV.
        if (phone_no != null) {
            addKV("phone", phone_no);
        }

        // Extra parameters are added last, so a key matching transaction_code, email or phone goes
        // through addKV a second time.
        addParams(jsonReceiptParameters);
    }

    /**
     * Add receipt parameters
     * @param jsonReceiptParameters - parameters to add to the receipt
     */
    private void addParams(Map<String, Object> jsonReceiptParameters) {
        // A null map adds nothing.
        if (jsonReceiptParameters != null) {
            for (Map.Entry<String, Object> entry : jsonReceiptParameters.entrySet()) {
                addKV(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public Class getEventClass() {
        return rpcEventRequestReceipt.class;
    }
}
