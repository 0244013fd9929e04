/*
 * Empty marker type; an instance carries no detail beyond its class.
 */
package com.fenvevo.merchant.events;

public class PinPlusBtClassicAirPairingFailedEvent {
}
