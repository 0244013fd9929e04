/*
 * Abstract base for status screens whose left button says "connect". Clicking it retries the
 * connection in the mode the setup currently uses; subclasses supply only the image and the text.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

public abstract class PinPlusGenericConnectFragment extends PinPlusSetupStatusFragment {
    @Override
    protected int getLeftButtonText() {
        return R.string.pp_btn_connect_generic;
    }

    @Override
    protected void handleLeftButtonClick() {
        // Uses whatever mode getCurrentMode reports at click time, so a mode switch made earlier
        // is honoured.
        attemptConnection(getCurrentMode());
    }
}
