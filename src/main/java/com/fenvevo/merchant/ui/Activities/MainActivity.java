package com.fenvevo.merchant.ui.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

/**
 * Opened after a login. The SDK has no home screen, so the caller gets control back, after the
 * dashboard when the signup must still be completed there.
 */
public class MainActivity extends SumUpBaseActivity {

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // After recreation the dashboard is already open and its result is still awaited.
        if (savedInstanceState != null) {
            return;
        }
        String signupUrl = CoreState.Instance().get(UserModel.class).getDashboardSignupUrl();
        if (getIntent().getBooleanExtra(LoginActivity.EXTRA_FORCE_OPEN_DASHBOARD, false) && signupUrl != null) {
            DashboardActivity.openForResult(this, signupUrl);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }
}
