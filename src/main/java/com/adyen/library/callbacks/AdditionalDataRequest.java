/*
 * Holds an optional amount and a string map of additional data, both set through setters, and
 * renders them as multi-line log text through describe, which toString delegates to. Each
 * additional-data value passes through Util.truncateForLog before it is appended, while keys and
 * the amount are printed as they are.
 */
package com.adyen.library.callbacks;

import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;

import java.util.Map;

/**
 * Callback request carrying the transaction amount and additional data.
 *
 */
public class AdditionalDataRequest extends GenericCallbackRequest {

    private Amount amount;
    private Map<String,String> additionalData;

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return describe();
    }

    public String describe(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nAdditionalDataRequest\n");
        sb.append("-----------------------------\n");
        // Null fields are skipped rather than printed as "null", so a request with neither field
        // set yields only the two header lines.
        if (amount != null){
            sb.append("amount         : ").append(amount).append("\n");
        }
        if (additionalData != null){
            for (Map.Entry<String, String> entry : additionalData.entrySet()) {
                sb.append("additional data : ").append(entry.getKey()).append("=").append(Util.truncateForLog(entry.getValue())).append("\n");
            }
        }
        return sb.toString();
    }

}
