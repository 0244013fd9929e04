/*
 * Short-lived activity that either forwards to the payment settings screen or finishes with an
 * error result. A logged-out user gets result code 8 with the smp-result-code and smp-message
 * extras; a logged-in user is handed to PaymentSettingsActivity with result forwarding, so that
 * screen's result reaches the original caller.
 */
package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;

import javax.inject.Inject;

public class LoadSumUpPaymentSettingsActivity extends SumUpBaseActivity {

    @Inject
    UserModel mUserModel;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before the base class does its
        // setup.
        setTheme(R.style.SumUpTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSafeCreate(final Bundle savedInstanceState) {
        // Injection must come first, since mUserModel is read on the next line.
        CoreState.Instance().inject(this);

        if (!mUserModel.isLoggedIn()) {
            Log.i("User is not logged in. Cancelling process");
            cancelAffiliatePaymentSettings(
                    8,
                    "Log in first before opening Payment Settings"
            );
            return;
        }

        openPaymentSettings();
    }

    @Override
    protected boolean requiresAccessToken() {
        return false;
    }

    private void openPaymentSettings() {
        Intent intent = new Intent(this, PaymentSettingsActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's caller on to
        // PaymentSettingsActivity, and finish() then drops this step from the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the same result extras as cancelAffiliatePaymentSettings for any given activity; the
     * error code doubles as the result code.
     */
    public static void sendAffiliateResponse(Activity activity, int errorCode, String errorMessage) {
        Log.i("sendAffiliateResponse()");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("smp-result-code", errorCode);
        returnIntent.putExtra("smp-message", errorMessage);
        activity.setResult(errorCode, returnIntent);
        activity.finish();
    }


    private void cancelAffiliatePaymentSettings(int errorCode, String errorMessage) {
        Log.i("cancelAffiliatePaymentSettings()");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("smp-result-code", errorCode);
        returnIntent.putExtra("smp-message", errorMessage);
        // Send the result code and intent back.
        setResult(errorCode, returnIntent);
        finish();
    }
}
