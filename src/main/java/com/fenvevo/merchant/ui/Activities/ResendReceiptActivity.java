package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Fragments.ReceiptFragment;

/**
 * Sends the receipt of a past transaction again; the fragment treats this host as historic.
 */
public class ResendReceiptActivity extends SumUpBaseActivity {

    public static final String EXTRA_TRANSACTION_CODE = "transaction_code";

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_container_transparent);
        if (savedInstanceState == null) {
            showFragment(ReceiptFragment.newInstance(getIntent().getStringExtra(EXTRA_TRANSACTION_CODE)), false);
        }
    }
}
