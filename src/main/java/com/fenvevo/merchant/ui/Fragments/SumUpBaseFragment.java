package com.fenvevo.merchant.ui.Fragments;

import android.support.v4.app.Fragment;

/**
 * Common base of the checkout and scanner fragments.
 */
public abstract class SumUpBaseFragment extends Fragment {
}
