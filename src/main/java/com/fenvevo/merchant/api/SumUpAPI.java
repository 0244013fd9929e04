package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.ui.Activities.LoginActivity;

/**
 * This class is used for making calls to the mobile payment application on the device.
 */
public final class SumUpAPI {

    /**
     * Prepares the card reader for checkout by forgetting the current device and waking up the PIN+ device.
     * Requires a logged in merchant; otherwise an error is logged and nothing happens.
     */
    public static void prepareForCheckout() {
        // Without a logged-in merchant, the method only logs an error and returns. The card reader
        // is not touched and nothing is thrown to the caller.
        if (!CoreState.Instance().get(UserModel.class).isLoggedIn()) {
            Log.e("Log in first before calling prepareForCheckout()");
            return;
        }
        // Both reader calls go to the same ReaderLibManager instance fetched from CoreState, and
        // they run in this order: forget first, then wake.
        ReaderLibManager readerLibManager = CoreState.Instance().get(ReaderLibManager.class);
        readerLibManager.forgetDevice();
        readerLibManager.wakePinPlusDevice();
    }

    /**
     * This method will start the payment activity using startActivityForResult.
     *
     * @param activity    the activity from which the payment activity should be started
     * @param payment     the payment to be executed
     * @param requestCode payment request code
     */
    public static void openPaymentActivity(
            final Activity activity,
            final SumUpPayment payment,
            final int requestCode) {

        // This shares prepareIntent with the deprecated variant, so both entry points send the
        // same extras. The result comes back to the caller's onActivityResult with requestCode.
        Intent intent = prepareIntent(activity, payment);
        SumUpAPIHelper.startPaymentIntentForResult(activity, intent, requestCode);
    }

    /**
     * This method will start the login activity using startActivityForResult.
     *
     * @param activity    the activity from which the login activity should be started
     * @param login       the login to be executed
     * @param requestCode login request code
     */
    public static void openLoginActivity(final Activity activity,
                                         final SumUpLogin login,
                                         final int requestCode) {

        // The login screen is opened directly rather than through SumUpAPIHelper.getPaymentIntent,
        // so none of the payment extras are present here.
        Intent intent = new Intent(activity, LoginActivity.class);
        // The login screen is always flagged as an affiliate login from this entry point. The
        // affiliate key is the only other extra sent.
        intent.putExtra("isAffiliate", true);
        // The key is non-null when login came from SumUpLogin.Builder.build(), which rejects a
        // null key.
        intent.putExtra(SumUpAPI.Param.AFFILIATE_KEY, login.getAffiliateKey());
        SumUpAPIHelper.startLoginIntentForResult(activity, intent, requestCode);
    }

    /**
     * This method will start the {@link LoadSumUpPaymentSettingsActivity} using startActivityForResult.
     *
     * @param activity    the activity from which the payment settings activity should be started
     * @param requestCode the payment settings request code
     */
    public static void openPaymentSettingsActivity(
            final Activity activity,
            final int requestCode) {

        // No extras are added; the settings screen is started with an empty intent.
        Intent intent = new Intent(activity, LoadSumUpPaymentSettingsActivity.class);
        SumUpAPIHelper.startPaymentSettingIntentForResult(activity, intent, requestCode);
    }

    /**
     * @param context       the context from which the payment activity should be started
     * @param callbackClass the class receiving the result of the payment
     * @param payment       the payment to be executed
     * @deprecated separate result activity is deprecated - use {@link #openPaymentActivity(Activity, SumUpPayment, int)} to start payment activity for result.
     */
    @Deprecated
    public static void openPaymentActivity(
            final Context context,
            final Class callbackClass,
            final SumUpPayment payment) {

        // Unlike the for-result variant, the result is not delivered to the caller. It goes to the
        // activity named in CALLBACK_ACTIVITY_URI.
        Intent intent = prepareIntent(context, payment);
        // Class.getCanonicalName() returns null for anonymous and local classes, so such a
        // callback class puts a null value under this key.
        intent.putExtra(SumUpAPI.Param.CALLBACK_ACTIVITY_URI, callbackClass.getCanonicalName());
        SumUpAPIHelper.startPaymentIntent(context, intent);
    }

    /**
     * Prepares the intent for a transaction call.
     *
     * @param context The Activity context.
     * @param payment The given SumUpPayment.
     * @return prepared intent.
     */
    private static Intent prepareIntent(final Context context, final SumUpPayment payment) {
        // The intent targets LoadSumUpPaymentsActivity explicitly, so the extras below are read
        // only by that activity.
        Intent intent = SumUpAPIHelper.getPaymentIntent(context);

        // Affiliate key, amount and currency are always written, because build() guarantees all
        // three are non-null. The amount is never 0 either.
        intent.putExtra(SumUpAPI.Param.AFFILIATE_KEY, payment.getAffiliateKey());
        intent.putExtra(SumUpAPI.Param.AMOUNT, payment.getProductAmount());
        // Only the ISO code string is sent, not the enum, so the receiving side never needs the
        // Currency class to read it.
        intent.putExtra(SumUpAPI.Param.CURRENCY, payment.getCurrency().getIsoCode());

        // Each optional field is written only when set. An unset field leaves no key in the intent
        // at all, rather than a key mapped to null.
        if (payment.getAccessToken() != null) {
            intent.putExtra(SumUpAPI.Param.ACCESS_TOKEN, payment.getAccessToken());
        }

        if (payment.getForeignTransactionId() != null) {
            intent.putExtra(SumUpAPI.Param.FOREIGN_TRANSACTION_ID, payment.getForeignTransactionId());
        }

        if (payment.getProductTitle() != null) {
            intent.putExtra(SumUpAPI.Param.TITLE, payment.getProductTitle());
        }

        if (payment.getReceiptPhoneNumber() != null) {
            intent.putExtra(SumUpAPI.Param.RECEIPT_PHONE, payment.getReceiptPhoneNumber());
        }

        if (payment.getReceiptEmailAddress() != null) {
            intent.putExtra(SumUpAPI.Param.RECEIPT_EMAIL, payment.getReceiptEmailAddress());
        }

        // The whole HashMap is sent under one key. When no info was added the map is null and the
        // key is absent.
        if (payment.getAdditionalInfo() != null) {
            intent.putExtra(SumUpAPI.Param.ADDITIONAL_INFO, payment.getAdditionalInfo());
        }

        // isSkipSuccess() is either null or true, so this extra is only ever written with the
        // value true.
        if (payment.isSkipSuccess() != null) {
            intent.putExtra(SumUpAPI.Param.SKIP_SUCCESS_SCREEN, payment.isSkipSuccess());
        }

        // A tip of 0 is still written, because only null counts as unset here.
        if (payment.getTipAmount() != null) {
            intent.putExtra(SumUpAPI.Param.TIP_AMOUNT, payment.getTipAmount());
        }

        return intent;
    }

    /**
     * Logs the current merchant out.
     */
    public static void logout() {
        // This delegates entirely to CoreState; no intent or activity is involved.
        CoreState.logout();
    }

    /**
     * @deprecated use {@link #clearCardTerminalSettings()} instead.
     */
    @Deprecated
    public static void clearPinPlusSettings() {
        // This is kept as an alias so existing callers keep compiling. The behaviour is identical
        // to clearCardTerminalSettings().
        clearCardTerminalSettings();
    }

    /**
     * Clears all card terminal settings.
     */
    public static void clearCardTerminalSettings() {
        CoreState.clearCardTerminalSettings();
    }

    /**
     * All response parameters which are returned by the SumUpApi
     */
    public static final class Response {

        /**
         * The message which can be shown to the customer.
         */
        public static final String MESSAGE = "smp-message";

        /**
         * Old value of {@link #MESSAGE}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        public static final String MESSAGE_OLD = "Response";

        /**
         * The status which indicates if the receipt was sent.
         */
        public static final String RECEIPT_SENT = "smp-receipt-sent";

        /**
         * Old value of {@link #RECEIPT_SENT}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        public static final String RECEIPT_SENT_OLD = "ReceiptSend";

        /**
         * The result code which is sent in the response intent.
         */
        public static final String RESULT_CODE = "smp-result-code";

        /**
         * Old value of {@link #RESULT_CODE}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        public static final String RESULT_CODE_OLD = "Result";

        /**
         * The status of the payment transaction {@link Status}.
         */
        static final String STATUS = "smp-status";

        /**
         * The SumUp transaction code.
         */
        public static final String TX_CODE = "smp-tx-code";

        /**
         * Old value of {@link #TX_CODE}.
         *
         * @deprecated Kept for compatibility.
         */
        @Deprecated
        public static final String TX_CODE_OLD = "transactionCode";

        /**
         * Old value of {@link #TX_CODE}.
         *
         * @deprecated Kept for compatibility.
         */
        @Deprecated
        static final String TX_CODE_OLD_WEB = "tx-code";

        /**
         * The failure cause of the payment transaction {@link FailureCauseMessage}.
         */
        static final String FAILURE_CAUSE = "smp-failure-cause";

        /**
         * Full transaction information.
         */
        public static final String TX_INFO = "tx-info";

        /**
         * Result Code
         */
        public static final class ResultCode {
            /**
             * Transaction has been successfully processed.
             */
            public static final int SUCCESSFUL = 1;

            /**
             * Transaction has been successfully processed.
             *
             * @deprecated Do not use, kept for compatibility.
             */
            @Deprecated
            public static final int TRANSACTION_SUCCESSFUL = 1;

            /**
             * Transaction has failed.
             */
            public static final int ERROR_TRANSACTION_FAILED = 2;

            /**
             * Geolocation is required for this action.
             */
            public static final int ERROR_GEOLOCATION_REQUIRED = 3;

            /**
             * The invoked Intent is missing mandatory parameters.
             */
            public static final int ERROR_INVALID_PARAM = 4;

            /**
             * The session expired.
             */
            public static final int ERROR_INVALID_TOKEN = 5;

            /**
             * There is no network connection.
             */
            public static final int ERROR_NO_CONNECTIVITY = 6;

            /**
             * The application has no permission to access the Intent.
             */
            public static final int ERROR_PERMISSION_DENIED = 7;

            /**
             * The merchant is not logged in.
             */
            public static final int ERROR_NOT_LOGGED_IN = 8;
        }

        /**
         * Status
         */
        public static final class Status {
            /**
             * Transaction has been successfully processed.
             */
            public static final String STATUS_SUCCESS = "success";

            /**
             * Transaction has failed.
             */
            public static final String STATUS_FAILURE = "failed";
        }

        /**
         * These strings are the values carried under FAILURE_CAUSE. Not every ResultCode has a
         * matching cause string here; for example, ERROR_NO_CONNECTIVITY and ERROR_NOT_LOGGED_IN
         * have none.
         */
        static final class FailureCauseMessage {

            /**
             * The invoked Intent is missing mandatory parameters.
             */
            public static final String INVALID_PARAM = "invalid-param";

            /**
             * The current user's session is not valid.
             */
            public static final String INVALID_TOKEN = "invalid-token";

            /**
             * The transaction has failed.
             */
            public static final String TRANSACTION_FAILED = "transaction-failed";

            /**
             * Geolocation is required for this action.
             */
            public static final String GEOLOCATION_REQUIRED = "geolocation-required";
        }
    }

    /**
     * All parameters which are required as input for the SumUpApi.
     */
    public static final class Param {

        /**
         * The callback url on success.
         */
        static final String CALLBACK_URL_SUCCESS = "callbacksuccess";

        /**
         * Old value of {@link #CALLBACK_URL_SUCCESS}.
         */
        @Deprecated
        static final String CALLBACK_URL_SUCCESS_OLD = "callbackSuccess";

        /**
         * The callback url on failure.
         */
        static final String CALLBACK_URL_FAILURE = "callbackfail";

        /**
         * Old value of {@link #CALLBACK_URL_FAILURE}.
         */
        @Deprecated
        static final String CALLBACK_URL_FAILURE_OLD = "callbackFail";

        /**
         * The general callback url.
         */
        static final String CALLBACK_URL = "callback";

        /**
         * The foreignTransactionId is an optional additional reference to an order or similar.
         * Max 128 characters allowed.
         */
        public static final String FOREIGN_TRANSACTION_ID = "foreign-tx-id";

        /**
         * Old value of {@link #FOREIGN_TRANSACTION_ID}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String FOREIGN_TRANSACTION_ID_OLD = "ForeignTransactionId";

        /**
         * The currency of the sold product.
         */
        public static final String CURRENCY = "currency";

        /**
         * A displayable title of the product/order.
         */
        public static final String TITLE = "title";

        /**
         * Old value of {@link #TITLE}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String TITLE_OLD = "productTitle";

        /**
         * The cost of the product/order.
         */
        public static final String AMOUNT = "amount";

        /**
         * Old value of {@link #AMOUNT}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String AMOUNT_OLD_1 = "productAmount";

        /**
         * Old value of {@link #AMOUNT}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String AMOUNT_OLD_2 = "productTotal";

        /**
         * The id of the calling app.
         */
        public static final String APP_ID = "app-id";

        /**
         * Old value of {@link #APP_ID}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String APP_ID_OLD = "appId";

        /**
         * The affiliateKey to identify the vendor.
         */
        public static final String AFFILIATE_KEY = "affiliate-key";

        /**
         * Old value of {@link #AFFILIATE_KEY}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String AFFILIATE_KEY_OLD = "affiliateKey";

        /**
         * The accessToken is used for authorization of the vendor (instead of login data).
         */
        static final String ACCESS_TOKEN = "access-token";

        /**
         * Old value of {@link #ACCESS_TOKEN}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String ACCESS_TOKEN_OLD = "accessToken";

        /**
         * The mobile phone number of the recipient to send the SMS receipt to.
         */
        public static final String RECEIPT_PHONE = "receipt-mobilephone";

        /**
         * Old value of {@link #RECEIPT_PHONE}.
         *
         * @deprecated Old values only kept for compatibility.
         */
        @Deprecated
        static final String RECEIPT_PHONE_OLD_1 = "receiptSms";

        /**
         * Old value of {@link #RECEIPT_PHONE}.
         *
         * @deprecated Old values only kept for compatibility.
         */
        @Deprecated
        static final String RECEIPT_PHONE_OLD_2 = "receiptPhoneNumber";

        /**
         * The email address of the recipient to send the email receipt to.
         */
        public static final String RECEIPT_EMAIL = "receipt-email";

        /**
         * Old value of {@link #RECEIPT_EMAIL}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String RECEIPT_EMAIL_OLD_1 = "receiptEmail";

        /**
         * Old value of {@link #RECEIPT_EMAIL}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String RECEIPT_EMAIL_OLD_2 = "receiptEmailAddress";

        /**
         * The canonical name of the activity which receives the payment result.
         */
        public static final String CALLBACK_ACTIVITY_URI = "callback-activity";

        /**
         * Old value of {@link #CALLBACK_ACTIVITY_URI}.
         *
         * @deprecated Do not change, kept for compatibility, use {@link Activity#startActivityForResult(Intent, int)} from the payment activity.
         */
        @Deprecated
        static final String CALLBACK_ACTIVITY_URI_OLD = "responseActivity";

        /**
         * The additional info parameter. Add additional information for a transaction, e.g. an order number.
         */
        public static final String ADDITIONAL_INFO = "addition-info";

        /**
         * Old value of {@link #ADDITIONAL_INFO}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String ADDITIONAL_INFO_OLD_1 = "additionalInfo";

        /**
         * Old value of {@link #ADDITIONAL_INFO}.
         *
         * @deprecated Do not change, kept for compatibility.
         */
        @Deprecated
        static final String ADDITIONAL_INFO_OLD_2 = "additionInfo";

        /**
         * If this parameter is set, the user does not have to click on the 'complete the payment' button or press the back button.
         */
        static final String SKIP_SUCCESS_SCREEN = "skip-success-screen";

        /**
         * The tipping amount for the transaction.
         */
        static final String TIP_AMOUNT = "tip-amount";

        /**
         * Browser app ID.
         */
        static final String GENERIC_BROWSER_APP_ID = "android-browser";
    }
}
