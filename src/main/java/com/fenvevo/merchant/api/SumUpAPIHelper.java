package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * This class is used for making calls to the mobile payment application on the device.
 *
 */
final class SumUpAPIHelper {

    /**
     * @param context The context to be used in the new created intent.
     * @return newly created intent for starting the payment process
     */
    static Intent getPaymentIntent(Context context) {
        // This is an explicit intent to an activity in this package, so no intent resolution or
        // chooser is involved.
        return new Intent(context, LoadSumUpPaymentsActivity.class);
    }

    /**
     * Calls a new payment process based on the given intent object.
     *
     * @param context The context to be used to start the intent.
     * @param intent  The intent describing the payment to be processed.
     */
    static void startPaymentIntent(Context context, Intent intent) {
        // No result is returned to the starting context. The payment outcome reaches whichever
        // activity the intent names in its callback extra.
        context.startActivity(intent);
    }

    /**
     * Starts a payment intent for result
     *
     * @param activity    Activity requesting the result
     * @param intent      payment intent
     * @param requestCode the integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     */
    static void startPaymentIntentForResult(Activity activity, Intent intent, int requestCode) {
        // Android delivers no result when requestCode is negative, so callers need a value of 0 or
        // above to receive onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts a login intent for result.
     *
     * @param activity Activity which starts the login process.
     * @param intent The intent describing the login to be processed.
     * @param requestCode Login request code.
     */
    static void startLoginIntentForResult(Activity activity,
                                          Intent intent,
                                          int requestCode) {
        // The same requestCode rule applies as for payments: a negative value means no result is
        // delivered.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts a payment settings intent for result.
     *
     * @param activity Activity which starts the payment settings loading.
     * @param intent The intent describing the payment settings to be processed.
     * @param requestCode Payment settings request code.
     */
    static void startPaymentSettingIntentForResult(Activity activity,
                                          Intent intent,
                                          int requestCode) {
        // The same requestCode rule applies: the code must be 0 or above for the result to reach
        // onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }

}
