package com.fenvevo.merchant.ui.Fragments;

/**
 * Base of the fragments that listen to the legacy event dispatcher.
 */
public abstract class AbstractFragment extends SumUpBaseFragment {
}
