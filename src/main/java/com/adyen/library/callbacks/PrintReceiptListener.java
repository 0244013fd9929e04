/*
 * Asks the app to print a receipt and takes back its response.
 */
package com.adyen.library.callbacks;

public interface PrintReceiptListener {

    PrintReceiptResponse onPrintReceiptRequested(PrintReceiptRequest printReceiptRequest);
}
