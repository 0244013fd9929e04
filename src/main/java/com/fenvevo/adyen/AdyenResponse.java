package com.fenvevo.adyen;

import java.util.Map;

/**
 * Outcome of one payment as reported by the library. Sent to the backend as JSON, so the field
 * names are part of that message.
 */
public class AdyenResponse {

    private final String status;
    private final String message;
    private final Integer code;
    private final Map<String, String> additionalData;

    public AdyenResponse(final String status) {
        this(status, null, null, null);
    }

    public AdyenResponse(final String status, final String message, final Integer code,
                         final Map<String, String> additionalData) {
        this.status = status;
        this.message = message;
        this.code = code;
        this.additionalData = additionalData;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdyenResponse{"
                + "status='" + status + '\''
                + ", message='" + message + '\''
                + ", code=" + code
                + ", additionalData=" + additionalData
                + '}';
    }
}
