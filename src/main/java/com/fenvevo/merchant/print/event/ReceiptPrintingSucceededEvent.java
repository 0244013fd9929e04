/*
 * Empty event class with no fields, so only its type carries meaning.
 */
package com.fenvevo.merchant.print.event;

public class ReceiptPrintingSucceededEvent {
}
