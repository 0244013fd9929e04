/*
 * A barcode-scanner fragment that reports scanning as unavailable for every context and user;
 * setting a listener and starting or stopping a scan do nothing.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.ui.Interfaces.BarcodeScanner;

public class BarcodeFragment extends SumUpBaseFragment implements BarcodeScanner {

    public static BarcodeFragment newInstance() {
        return new BarcodeFragment();
    }

    public static boolean isBarcodeScanningAvailable(Context context, UserModel userModel) {
        // Neither argument is read.
        return false;
    }

    @Override
    public void setListener(@NonNull Listener listener) {
    }

    @Override
    public void startScanning() {
    }

    @Override
    public void stopScanning() {
    }
}
