/*
 * Empty event object; posting an instance is the entire signal, with no payload.
 */
package com.fenvevo.merchant.events;

public class AdyenTransactionSuccessfulEvent {
}
