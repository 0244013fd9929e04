/*
 * Builds ReceiptFragment instances whose argument Bundle holds a required transaction code and
 * optional Screen data, then reads those arguments back into the fragment's fields. Callers
 * construct a builder or use newReceiptFragment, optionally chain screenData, and call build;
 * injectArguments copies the values back and throws IllegalStateException when arguments or the
 * transaction code are absent.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

public final class ReceiptFragmentBuilder
{

    /**
     * Keys written here must match the keys read in injectArguments.
     */
    private final Bundle mArguments = new Bundle();

    public ReceiptFragmentBuilder(String transactionCode)
    {
        mArguments.putString("transactionCode", transactionCode);
    }

    public static ReceiptFragment newReceiptFragment(String transactionCode)
    {
        return (new ReceiptFragmentBuilder(transactionCode)).build();
    }

    public final ReceiptFragmentBuilder screenData(Screen screenData)
    {
        mArguments.putSerializable("screenData", screenData);
        return this;
    }

    static final void injectArguments(ReceiptFragment fragment)
    {
        android.os.Bundle args = fragment.getArguments();
        if (args == null)
            throw new IllegalStateException("No arguments set");
        // Screen data is optional, so the field is left unchanged when the key is absent.
        if (args.containsKey("screenData"))
            fragment.mScreenData = (Screen)args.getSerializable("screenData");
        if (!args.containsKey("transactionCode"))
            throw new IllegalStateException("required argument transactionCode is not set");
        fragment.mTransactionCode = args.getString("transactionCode");
    }

    public final ReceiptFragment build()
    {
        ReceiptFragment fragment = new ReceiptFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
