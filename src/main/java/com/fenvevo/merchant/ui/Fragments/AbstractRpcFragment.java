/*
 * Registers this fragment's event listeners right after the superclass attach and unregisters them
 * after detach, so registration lasts exactly while the fragment is attached.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;

import com.fenvevo.merchant.legacyEvents.EventDispatcher;

public abstract class AbstractRpcFragment extends AbstractFragment implements EventDispatcher.kcEventListener {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        registerListeners();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unRegisterListeners();
    }
}
