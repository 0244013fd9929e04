/*
 * Packs a Screen into an arguments Bundle under "screenData" and later copies it back into the
 * fragment. build attaches the bundle to a new fragment, and the fragment calls injectArguments
 * from onCreate to read it.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * @see ManualEntryFragment
 */
public final class ManualEntryFragmentBuilder {

    private final android.os.Bundle mArguments;

    public ManualEntryFragmentBuilder(Screen screenData) {
        mArguments = new android.os.Bundle();
        mArguments.putSerializable("screenData", screenData);
    }

    public static ManualEntryFragment newManualEntryFragment(
            final Screen screenData) {
        return new ManualEntryFragmentBuilder(screenData).build();
    }

    /**
     * Throws IllegalStateException when the fragment has no arguments or the key is missing, for
     * example if it was created with a plain constructor.
     */
    static final void injectArguments(final ManualEntryFragment fragment) {
        final android.os.Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            throw new IllegalStateException("No arguments set");
        }
        if (!arguments.containsKey("screenData")) {
            throw new IllegalStateException("required argument screenData is not set");
        }
        // A key that is present but holds null still yields a null screen.
        final Screen screenData = (Screen) arguments.getSerializable("screenData");
        fragment.mScreenData = screenData;
    }

    public final ManualEntryFragment build() {
        final ManualEntryFragment fragment = new ManualEntryFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
