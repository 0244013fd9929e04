/*
 * Single-constant enum; Android is the only platform value a DiagnoseSyncRequest can carry.
 */
package com.adyen.services.posregistersync;

public enum PaymentDevicePlatform {
    Android
}
