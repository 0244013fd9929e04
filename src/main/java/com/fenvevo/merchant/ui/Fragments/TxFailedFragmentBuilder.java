/*
 * Packs the fragment's screen type and its optional texts, codes and Screen into an arguments
 * Bundle, then reads them back into the fragment's fields. Each setter puts one key and returns
 * the builder for chaining, and build attaches the Bundle to a new fragment. injectArguments,
 * called from onCreate, copies only the keys that are present and requires type. The key names
 * written by the setters must match the ones read in injectArguments.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * Builder for {@link TxFailedFragment}.
 */
public final class TxFailedFragmentBuilder {
    /**
     * The constructor puts type in first, so every fragment built here has the one required key.
     */
    private final Bundle mArguments;

    public TxFailedFragmentBuilder(TxFailedFragment.ScreenType type) {
        mArguments = new Bundle();
        mArguments.putSerializable("type", type);
    }

    /**
     * Creates a new instance of {@link TxFailedFragment}, initialized with given parameters.
     */
    public static TxFailedFragment newTxFailedFragment(TxFailedFragment.ScreenType type) {
        return new TxFailedFragmentBuilder(type).build();
    }

    /**
     * Injects the arguments of {@code fragment} into its fields.
     */
    static final void injectArguments(TxFailedFragment fragment) {
        Bundle args = fragment.getArguments();
        // Fails in onCreate rather than letting the views run with a null type.
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        }

        // When an optional key is absent, the field keeps its current value, such as a restored
        // Icepick value or Java's default of 0 or null.
        if (args.containsKey("errorCode")) {
            fragment.mErrorCode = args.getInt("errorCode");
        }

        if (args.containsKey("errorMessage")) {
            fragment.mErrorMessage = args.getString("errorMessage");
        }

        if (args.containsKey("firstErrorMessageRes")) {
            fragment.mFirstErrorMessageRes = args.getInt("firstErrorMessageRes");
        }

        if (args.containsKey("screenData")) {
            fragment.mScreenData = (Screen) args.getSerializable("screenData");
        }

        if (args.containsKey("screenTitleRes")) {
            fragment.mScreenTitleRes = args.getInt("screenTitleRes");
        }

        if (args.containsKey("secondErrorMessageRes")) {
            fragment.mSecondErrorMessageRes = args.getInt("secondErrorMessageRes");
        }

        // type is checked last, so the other fields are already written when this throws.
        if (!args.containsKey("type")) {
            throw new IllegalStateException("required argument type is not set");
        }
        fragment.mType = (TxFailedFragment.ScreenType) args.getSerializable("type");
    }

    /**
     * Calling a setter again overwrites the earlier value for that key.
     */
    public final TxFailedFragmentBuilder errorCode(int errorCode) {
        mArguments.putInt("errorCode", errorCode);
        return this;
    }

    public final TxFailedFragmentBuilder secondErrorMessageRes(int secondErrorMessageRes) {
        mArguments.putInt("secondErrorMessageRes", secondErrorMessageRes);
        return this;
    }

    public final TxFailedFragmentBuilder errorMessage(String errorMessage) {
        mArguments.putString("errorMessage", errorMessage);
        return this;
    }

    public final TxFailedFragmentBuilder firstErrorMessageRes(int firstErrorMessageRes) {
        mArguments.putInt("firstErrorMessageRes", firstErrorMessageRes);
        return this;
    }

    public final TxFailedFragmentBuilder screenData(Screen screenData) {
        mArguments.putSerializable("screenData", screenData);
        return this;
    }

    public final TxFailedFragmentBuilder screenTitleRes(int screenTitleRes) {
        mArguments.putInt("screenTitleRes", screenTitleRes);
        return this;
    }

    /**
     * Each call creates a new fragment and gives it this builder's Bundle.
     */
    public final TxFailedFragment build() {
        TxFailedFragment fragment = new TxFailedFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
