package com.fenvevo.adyen;

/**
 * One payment on a terminal. It runs once, from startAsync, and reports to the listener.
 */
public interface PaymentTask {

    void startAsync(PaymentListener listener);

    void cancel();
}
