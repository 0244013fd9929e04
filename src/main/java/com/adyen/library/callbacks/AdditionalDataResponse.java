/*
 * Exposes an additional-data string map to callers and formats it for logs. This class has no
 * setter, so here the map is only read. describe, which toString returns, writes one line per
 * entry with each value passed through Util.truncateForLog, or only the header when the map is
 * null.
 */
package com.adyen.library.callbacks;

import com.adyen.library.util.Util;

import java.util.Map;

public class AdditionalDataResponse extends GenericCallbackResponse {

    private Map<String,String> additionalData;

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    @Override
    public String toString() {
        return describe();
    }

    public String describe(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nAdditionalDataResponse\n");
        sb.append("-----------------------------\n");
        if (additionalData != null){
            for (Map.Entry<String, String> entry : additionalData.entrySet()) {
                sb.append("additional data                : ").append(entry.getKey()).append("=").append(Util.truncateForLog(entry.getValue())).append("\n");
            }
        }
        return sb.toString();
    }

}
