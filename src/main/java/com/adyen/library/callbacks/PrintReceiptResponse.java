/*
 * Extends the services-layer PrintReceiptResponse only to render it as one line with its status,
 * such as "PrintReceiptResponse [status=...]", through describe and toString.
 */
package com.adyen.library.callbacks;

/**
 * Response to the PrintReceiptRequest carrying its status.
 *
 */
public class PrintReceiptResponse extends com.adyen.services.posregister.PrintReceiptResponse {

    @Override
    public String toString() {
        return describe();
    }

    @Override
    public String describe(){
        return "PrintReceiptResponse [status=" + getStatus() + "]";
    }

}
