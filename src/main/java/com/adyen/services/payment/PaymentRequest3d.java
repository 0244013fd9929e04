package com.adyen.services.payment;

/** Named by the payment web service interfaces; this client never sends it. */
public class PaymentRequest3d {
}
