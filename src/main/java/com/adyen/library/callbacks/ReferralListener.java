package com.adyen.library.callbacks;

/**
 * Set through setReferralListener and kept with the other callbacks.
 */
public interface ReferralListener {
}
