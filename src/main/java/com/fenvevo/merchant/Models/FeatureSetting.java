package com.fenvevo.merchant.Models;

/**
 * State of a merchant feature as the server sends it ("on", "off", "unavailable").
 */
public enum FeatureSetting {
    ON,
    OFF,
    UNAVAILABLE;

    public boolean isEnabled() {
        return this == ON;
    }

    /**
     * An unavailable feature cannot be switched by the merchant.
     */
    public boolean isChangeAllowed() {
        return this != UNAVAILABLE;
    }
}
