/*
 * Adds no state to PinPlusResultEvent; the Result is held by the base class.
 */
package com.fenvevo.merchant.events;

public class PinPlusFirmwareUpdateResultEvent extends PinPlusResultEvent {

    public PinPlusFirmwareUpdateResultEvent(Result result) {
        super(result);
    }
}
