/*
 * Lists the three processing states a stored payment can record: in progress, processed or
 * reversed.
 */
package com.adyen.library;

public enum ProcessingState {
    InProgress, Processed, Reversed
}
