package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.PaymentSettingsFragment;

import javax.inject.Inject;

/**
 * Hosts the payment settings screen. The fragment finishes this activity once a reader setup
 * succeeds.
 */
public class PaymentSettingsActivity extends SumUpBaseActivity {

    @Inject
    EventTracker mTracker;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        CoreState.Instance().inject(this);
        setContentView(R.layout.fragment_container_transparent);
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            showFragment(new PaymentSettingsFragment(), false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.screen("/payment_settings");
    }
}
