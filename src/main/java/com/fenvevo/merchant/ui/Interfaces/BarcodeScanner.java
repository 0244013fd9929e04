package com.fenvevo.merchant.ui.Interfaces;

import android.support.annotation.NonNull;

/**
 * A barcode scanner that reports each accepted scan to its listener.
 */
public interface BarcodeScanner {

    void setListener(@NonNull Listener listener);

    void startScanning();

    void stopScanning();

    interface Listener {
        /**
         * Returns false to reject the scanned code.
         */
        boolean isValidResult(@NonNull String barcode);

        void onResult(@NonNull String barcode);
    }
}
