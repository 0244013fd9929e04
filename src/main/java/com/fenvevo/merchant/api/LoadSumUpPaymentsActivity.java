/*
 * Takes an external payment request, arriving either as a view intent with a hierarchical URI or
 * as an intent with an action, and writes its parameters into the shared API information on the
 * user model and into the order pad. It then validates them and posts a checkout flow request on
 * the event bus. onSafeCreate parses and filters the parameters, onStart chooses between login,
 * rejection and checkout, and the nested handler reacts to the checkout reply by opening the
 * server-driven checkout page or returning an error. Results go back to the caller as an activity
 * result when there is a calling activity; otherwise an intent is started, which is either a
 * callback URI with "smp-" query parameters or an action intent with extras. The order pad, API
 * information and reader hot plug listener are shared singletons, reset by clearState once a
 * response is sent. Audio readers need microphone permission first, so the permission callback
 * re-enters sendCheckoutRequest.
 */
package com.fenvevo.merchant.api;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionInfo;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.kcPrice;
import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.SendCheckoutFlowRequestEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.ProposalErrorHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.PermissionUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

/**
 * Activity for Developer API. SumUp direct activation of payment UI. In different paths.
 */
public class LoadSumUpPaymentsActivity extends SumUpBaseActivity {
    /**
     * Accepted in app mode together with the deprecated action; any other non-view action makes
     * getCallbackType throw, unless running as the SDK.
     */
    private static final String SUMUP_INTENT_ACTION = "com.fenvevo.payment";

    /**
     * Still accepted by getCallbackType, so older callers keep working.
     */
    @Deprecated
    private static final String SUMUP_INTENT_ACTION_OLD = "com.SumUp.LoadSumUpPayments";
    public static final String URI_OLD_URL_PATTERN = "https://";
    public static final String URI_OLD_ACTION_PATTERN = "sumup://";

    /**
     * In app mode, intent data that does not start with this prefix marks the request as coming
     * from the old API, which makes the response carry the legacy keys as well.
     */
    public static final String URI_NEW_PATTERN = "sumupmerchant://pay/1.0";

    public static final String TRANSACTION_SUCCESSFUL_MESSAGE = "Transaction successful.";
    public static final String TRANSACTION_FAILED_MESSAGE = "Transaction failed.";

    /**
     * Internal bundle key: onSafeCreate stores the derived callback type here so that
     * populateApiInformation can read it back from the same bundle.
     */
    private static final String PARAM_CALLBACK_TYPE = "callback-type";

    /**
     * Internal flag key, set only in app mode; it is read with a default of false, so a missing
     * key means new API.
     */
    private static final String PARAM_IS_STARTED_FROM_OLD_API = "isStartedFromOldApi";
    /**
     * Put on the login intent so that the login screen runs in affiliate mode.
     */
    public static final String EXTRA_AFFILIATE = "isAffiliate";
    /**
     * Passed with the permission request and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_MICROPHONE_PERMISSION = 0;

    /**
     * The four injected fields are filled by CoreState at the start of onSafeCreate and must not
     * be used before that.
     */
    @Inject
    EventTracker mTracker;
    @Inject
    LocationManager mLocationManager;
    @Inject
    UserModel mUserModel;
    @Inject
    ReaderLibManager mReaderLibManager;

    /**
     * Created in onStart and handed to the checkout response handler; cancelling it backs out of
     * the activity.
     */
    private Dialog mProgressDialog;
    /**
     * Makes the reset in onBackPressed happen at most once; onStart sets it before going to login
     * so that the request data survives the login.
     */
    private boolean  mReadyToGo;

    @Override
    protected boolean requiresAccessToken() {
        // Returns false; the login check is done in onStart instead.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply the SumUp theme before the activity is created
        setTheme(R.style.SumUpTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // Must run first, because getCallbackType and the token check below use the injected
        // fields.
        CoreState.Instance().inject(this);

        // Check user is comming from regular start or deeplink
        if (getIntent().getAction() != null || getIntent().getExtras() != null) {
            Bundle parameters;

            String callbackType;
            try {
                // Throws IllegalArgumentException for a non-hierarchical URI or an unknown action,
                // which the catch below turns into a toast and an early exit.
                callbackType = getCallbackType(getIntent());
                parameters = ApiUtils.getParametersFromIntent(getIntent(), callbackType);
                parameters = ApiUtils.getNormalisedParameters(parameters);
                // The type is put into the normalised bundle, not the raw one, because
                // populateApiInformation only receives the normalised bundle.
                parameters.putString(PARAM_CALLBACK_TYPE, callbackType);

            } catch (IllegalArgumentException e) {
                Log.e(e.getMessage());
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                // Backing out here skips populateApiInformation, so none of this request's
                // parameters are stored.
                onBackPressed();
                return;
            }

            // Anything not started with the new URI pattern is treated as the old api
            if (!CoreState.isSDK()
                    && !getIntent().getData().toString().startsWith(URI_NEW_PATTERN)) {
                // Read by populateApiInformation into the API information, where
                // createAffiliateResponseIntent checks it before adding legacy keys.
                parameters.putBoolean(PARAM_IS_STARTED_FROM_OLD_API, true);
            }

            // App user accessToken parameter update.
            if (parameters.containsKey("access-token")) {
                // In SDK mode the token is kept; a token that differs from the stored one first
                // logs out the current user. A null stored token skips the logout.
                if (CoreState.isSDK()) {
                    if (mUserModel.getAccessToken() != null
                            && !mUserModel.getAccessToken()
                            .equals(parameters.getString("access-token"))) {
                        SumUpAPI.logout();
                    }

                } else {
                    // Remove accessToken from parameter for App
                    Log.e("Removing forbidden parameter ACCESS_TOKEN");
                    // App callers may not supply a token, so it never reaches the API information.
                    parameters.remove("access-token");

                }
            }

            // Remove skip screen parameter for App
            if (!CoreState.isSDK()
                    && parameters.containsKey("skip-success-screen")) {
                Log.e("Removing forbidden parameter SKIP_SUCCESS_SCREEN");
                // Without the key, the later getBoolean returns false, so the app always shows the
                // success screen.
                parameters.remove("skip-success-screen");
            }

            // Only reached when the parameters parsed; onStart validates what this stores.
            populateApiInformation(parameters);
        }
    }

    @Override
    protected void onStart() {
        // Runs on every start, including a return from the login screen.
        super.onStart();

        // Start the login if the user is not logged in
        if (!mUserModel.isLoggedIn()) {
            // The login screen is started with FLAG_ACTIVITY_FORWARD_RESULT, so its result goes to
            // this activity's caller; mReadyToGo is set first so the back press below keeps the
            // stored request.
            startAffiliateLoginActivity();
            mReadyToGo = true;
            onBackPressed();
        } else if (!validateApiInformation()) {
            // validateApiInformation has already shown a toast or sent an error response to the
            // caller before this back press.
            onBackPressed();

        } else {
            // Start checkout flow for the API
            mLocationManager.startLocationScanning();

            mProgressDialog = ProgressDialogHelper.getProcessingDialog(this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancelling the dialog leaves the same way as the back key, including its
                    // one-time reset.
                    onBackPressed();
                }
            });

            // mProgressDialog is set just above, because sendCheckoutRequest passes it to the
            // response handler.
            sendCheckoutRequest();
        }
    }

    /**
     * Called from onStart and again from onRequestPermissionsResult once the microphone permission
     * is granted.
     */
    private void sendCheckoutRequest() {
        // Audio readers need the microphone permission
        if (CoreState.isChipSigReaderSelected() || CoreState.isPinPlusGmxAudioSelected()) {
            if (!PermissionUtils.hasMicrophonePermission(this)) {
                PermissionUtils.requestMicrophonePermission(this, REQUEST_MICROPHONE_PERMISSION);
                // Returns without posting; the request resumes in onRequestPermissionsResult.
                return;
            }

            // Installed only for audio readers; clearState removes it again after a response.
            mReaderLibManager.installHotPlugListener();
        }

        // Send request
        CoreState.getBus().post(
                new SendCheckoutFlowRequestEvent(new CheckoutFlowResponseHandler(mProgressDialog),
                        this));

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MICROPHONE_PERMISSION:
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendCheckoutRequest();
                } else {
                    // Lets the user ask again, open settings, or cancel the checkout.
                    showMicrophonePermissionExplanation();
                }
                break;

            default:
                break;
        }
    }

    private void showMicrophonePermissionExplanation() {
        // Android returns false here once the user has chosen not to be asked again; the positive
        // button then opens app settings instead of asking again.
        final boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO);
        new AlertDialog.Builder(this)
                .setMessage(R.string.sumup_microphone_permission_request_text)
                .setPositiveButton(shouldShowRequest ? R.string.sumup_ok :
                                R.string.sumup_app_permission_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (shouldShowRequest) {
                                    PermissionUtils.requestMicrophonePermission(
                                            LoadSumUpPaymentsActivity.this,
                                            REQUEST_MICROPHONE_PERMISSION);
                                } else {
                                    PermissionUtils
                                            .startSettingsActivity(LoadSumUpPaymentsActivity.this);
                                }
                            }
                        })
                .setNeutralButton(R.string.L10N_Cancel, new DialogInterface.OnClickListener() {
                    // Cancelling sends result code 7 with receiptSent false to the caller and
                    // finishes the activity.
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // 7: microphone permission denied
                        sendAffiliateResponse(LoadSumUpPaymentsActivity.this,
                                7,
                                "Microphone permission was denied",
                                false);
                    }
                })
                .setCancelable(false) // Disable dismiss outside click
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop location scanning while paused
        mLocationManager.endLocationScanning();
    }

    private String getCallbackType(Intent intent) {
        String callbackType;
        Uri url = intent.getData();
        if (intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_VIEW)) {
            ApiUtils.reportApiVersion(mTracker, url, "uri");
            if (url.isHierarchical()) {
                callbackType = "callback_url";
            } else {
                throw new IllegalArgumentException("URI is not hierarchical");
            }
        } else {
            if (!CoreState.isSDK()) {
                if (intent.getAction().equals(SUMUP_INTENT_ACTION_OLD)
                        || intent.getAction().equals(SUMUP_INTENT_ACTION)) {
                    ApiUtils.reportApiVersion(mTracker, url, "intent");

                } else {
                    throw new IllegalArgumentException("Unknown Intent Action "
                            + intent.getAction());
                }
            }

            if (getCallingActivity() == null) {
                callbackType = "callback_activity";
            } else {
                callbackType = "activity_for_result";
            }
        }
        return callbackType;
    }

    private void populateApiInformation(Bundle parameterBundle) {
        // Copies every request parameter into the shared API information and the order pad;
        // validateApiInformation checks the result in onStart.
        UserModel.APIInformation apiInfo = mUserModel.APIInformation();
        apiInfo.setCallbackType(parameterBundle.getString(PARAM_CALLBACK_TYPE, null));

        switch (apiInfo.getCallbackType()) {
            // No target is stored, because the response goes back through setResult.
            case "activity_for_result":
                break;
            case "callback_url":
                // A single callback URL used for any result
                apiInfo.setCallbackUrl(parameterBundle.getString(ApiParameter.CALLBACK_URI
                        .canonicalName()));

                // An URL with a callback page for success or failure
                apiInfo.setCallbackUrls(
                        parameterBundle.getString(ApiParameter.CALLBACK_URI_SUCCESS
                                .canonicalName()),
                        parameterBundle.getString(ApiParameter.CALLBACK_URI_FAILURE
                                .canonicalName()));
                break;

            case "callback_activity":
                apiInfo.setCallbackActivity(parameterBundle.getString(
                        ApiParameter.CALLBACK_ACTIVITY.canonicalName()));
                break;

            default:
                break;
        }

        // Defaults to false when the flag was never set.
        apiInfo.setIsStartedFromOldApi(
                parameterBundle.getBoolean(PARAM_IS_STARTED_FROM_OLD_API, false));

        apiInfo.setAffiliateKey(parameterBundle.getString(
                ApiParameter.AFFILIATE_KEY.canonicalName()));

        // App user access token parameter
        apiInfo.setAccessToken(parameterBundle.getString(
                ApiParameter.ACCESS_TOKEN.canonicalName()));

        String appIdentifier;
        if (CoreState.isSDK()) {
            // The SDK identifies itself by its own package name; the app takes APP_ID from the
            // caller and, for URI callers without one, uses "android-browser".
            appIdentifier = this.getApplicationContext().getPackageName();
        } else {
            appIdentifier = parameterBundle.getString(ApiParameter.APP_ID.canonicalName());
            if (apiInfo.getCallbackType().equals("callback_url") && appIdentifier == null) {
                appIdentifier = "android-browser";
            }
        }

        apiInfo.setAppId(appIdentifier);

        // Clear because we can receive more than 1 call
        OrderModel.Instance().clearOrderPad();

        // Optional tip amount
        double tipAmount = parameterBundle.getDouble(ApiParameter.TIP_AMOUNT.canonicalName());
        if (tipAmount > 0) {
            OrderModel.Instance().setTipAmount(tipAmount);
        }

        // Generate a CustomItem with an amount and optional title
        double amount = parameterBundle.getDouble(ApiParameter.AMOUNT.canonicalName());
        // An amount that is zero, negative or absent adds no item; the order count then stays 0
        // and validation reports that no valid amount was given.
        if (amount > 0) {
            String extraInfo = parameterBundle.getString(ApiParameter.TITLE.canonicalName());
            addProductToOrderModel(extraInfo, amount);
        }

        // Update the flag for hide the success screen (default to false)
        OrderModel.Instance().setSkipSuccessScreen(
                parameterBundle.getBoolean(ApiParameter.SKIP_SUCCESS_SCREEN.canonicalName()));

        // Currency received must match with current merchant currency
        String currencyValue = parameterBundle.getString(ApiParameter.CURRENCY.canonicalName());
        if (currencyValue != null) {
            // Upper-cased with the English locale so that "eur" becomes "EUR" whatever the device
            // locale is.
            currencyValue = currencyValue.toUpperCase(Locale.ENGLISH);
        }
        apiInfo.setCurrency(currencyValue);

        // Store receipt Email Address into APIInformation
        apiInfo.setReceiptEmailAddress(
                parameterBundle.getString(ApiParameter.RECEIPT_EMAIL.canonicalName()));

        // Store receipt Phone Number into APIinformation
        apiInfo.setReceiptPhoneNumber(
                parameterBundle.getString(ApiParameter.RECEIPT_PHONE.canonicalName()));

        // Store additional info
        Serializable serializedInfo = parameterBundle.getSerializable(
                ApiParameter.ADDITIONAL_INFO.canonicalName());
        // Only a Map is merged into the additional info; any other Serializable is ignored.
        if (serializedInfo != null && serializedInfo instanceof Map) {
            apiInfo.addAdditionalInfo((Map) serializedInfo);
        }

        apiInfo.setForeignTransactionId(
                parameterBundle.getString(ApiParameter.FOREIGN_TRANSACTION_ID.canonicalName()));
    }

    /**
     * Checks the callback target first, so that later parameter errors can be delivered to the
     * caller. A parameter error sends result code 4; on success it sets the populated flag, which
     * onBackPressed and the response handler check.
     */
    private boolean validateApiInformation() {
        boolean isValid = false;

        UserModel.APIInformation apiInfo = mUserModel.APIInformation();

        if (isCallbackValidForType(apiInfo)) {
            String errorMessage = getErrorMessageForApiInformation(apiInfo);

            if (errorMessage != null) {
                // 4: invalid parameter
                cancelAffiliateCheckout(4,
                        errorMessage);
            } else {
                apiInfo.setApiInformationPopulated(true);
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * For URI callbacks, the request is rejected only when the single URL fails and at least one
     * of the success/failure URLs also fails. For example, an invalid single URL with valid
     * success and failure URLs passes. For activity_for_result it always returns true.
     */
    public boolean isCallbackValidForType(UserModel.APIInformation apiInfo) {
        switch (apiInfo.getCallbackType()) {
            case "activity_for_result":
                break;

            case "callback_url":
                // Callback validation
                if (!ApiUtils.isCallbackURLValid(this, apiInfo.getCallbackUrl())
                        && (!ApiUtils.isCallbackURLValid(this,
                        apiInfo.getCallbackUrlForSuccess())
                        || !ApiUtils.isCallbackURLValid(this,
                        apiInfo.getCallbackUrlForFailure()))) {
                    Log.e("Callback url could not be resolved");
                    Toast.makeText(this, "Callback url could not be resolved",
                            Toast.LENGTH_LONG).show();

                    return false;
                }
                break;

            case "callback_activity":
                if (!ApiUtils.isCallbackActivityValid(this, apiInfo.getCallbackActivity())) {
                    Toast.makeText(
                            this,
                            String.format("Activity not found for action: %s",
                                    apiInfo.getCallbackActivity()),
                            Toast.LENGTH_LONG).show();

                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Static, and it reads the API information from CoreState rather than from fields, so
     * sendAffiliateResponse can build responses for any activity. Transaction code and info are
     * null when the order has no transaction.
     */
    private static Intent createAffiliateResponseIntent(int resultCode, String message,
            boolean receiptSent) {
        Intent response;

        UserModel.APIInformation apiInfo = CoreState.Instance().get(UserModel.class)
                .APIInformation();
        // 1: success
        boolean resultOk = (resultCode == SumUpAPI.Response.ResultCode.SUCCESSFUL);
        String txCode = OrderModel.Instance().getTransaction() != null
                ? OrderModel.Instance().getTransaction().getTxCode()
                : null;

        TransactionInfo txInfo = OrderModel.Instance().getTransaction() != null
                ? OrderModel.Instance().getTransaction().getTxInfo()
                : null;

        // Only URI callers get a view intent; every other callback type gets an action intent
        // carrying extras.
        if (apiInfo.getCallbackType().equals("callback_url")) {
            // A single callback URL wins; otherwise the result picks the URL, so with no single
            // URL a failed result goes to the failure URL.
            String uri = !TextUtils.isEmpty(apiInfo.getCallbackUrl())
                    ? apiInfo.getCallbackUrl()
                    : resultOk
                    ? apiInfo.getCallbackUrlForSuccess()
                    : apiInfo.getCallbackUrlForFailure();
            Uri.Builder responseBuilder = Uri.parse(uri).buildUpon();
            String result = (resultOk) ? "success" : "failed";
            responseBuilder.appendQueryParameter("smp-status", result);
            String failureCause = null;
            // Only these four codes add a failure cause; success and every other code leave it
            // out.
            switch (resultCode) {
                case SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED:
                    failureCause = "transaction-failed";
                    break;
                case SumUpAPI.Response.ResultCode.ERROR_INVALID_TOKEN:
                    failureCause = "invalid-token";
                    break;
                case SumUpAPI.Response.ResultCode.ERROR_INVALID_PARAM:
                    failureCause = "invalid-param";
                    break;
                case SumUpAPI.Response.ResultCode.ERROR_GEOLOCATION_REQUIRED:
                    failureCause = "geolocation-required";
                    break;
            }
            if (failureCause != null) {
                responseBuilder.appendQueryParameter("smp-failure-cause", failureCause);
            }
            responseBuilder.appendQueryParameter("smp-message", message);
            responseBuilder.appendQueryParameter("smp-receipt-sent", receiptSent ? "true" : "false");
            if (!TextUtils.isEmpty(txCode)) {
                responseBuilder.appendQueryParameter("smp-tx-code", txCode);
                // For legacy compatibility
                if (apiInfo.isStartedFromOldApi()) {
                    // Old-API callers also get the transaction code under its legacy name.
                    responseBuilder.appendQueryParameter("tx-code", txCode);
                }
            }
            // Foreign transaction id passed through from the request
            if (!TextUtils.isEmpty(apiInfo.getForeignTransactionId())) {
                responseBuilder.appendQueryParameter("foreign-tx-id",
                        apiInfo.getForeignTransactionId());
            }

            // Starting this intent opens the built URI.
            response = new Intent(Intent.ACTION_VIEW, responseBuilder.build());
        } else {
            // The action is the stored callback activity; the same intent serves as setResult data
            // when there is a calling activity.
            response = new Intent(apiInfo.getCallbackActivity());
            // New API Result param
            // SMP Prefix for extra keys
            response.putExtra("smp-message", message);
            // Each value goes under its new "smp-" key, and also under its legacy key when the
            // request came from the old API.
            if (apiInfo.isStartedFromOldApi()) {
                // Old API Result param
                response.putExtra("Response", message);
            }

            // New API Result param
            response.putExtra("smp-result-code", resultCode);
            if (apiInfo.isStartedFromOldApi()) {
                // Legacy mode
                response.putExtra("Result", resultCode);
            }

            // New API receipt param
            response.putExtra("smp-receipt-sent", receiptSent);
            if (apiInfo.isStartedFromOldApi()) {
                // Legacy mode
                response.putExtra("ReceiptSend", receiptSent);
            }

            // New API transaction code param
            if (!TextUtils.isEmpty(txCode)) {
                response.putExtra("smp-tx-code", txCode);
                if (apiInfo.isStartedFromOldApi()) {
                    // Legacy mode
                    response.putExtra("transactionCode", txCode);
                }
            }

            // SDK has an extra param TX_INFO
            if (CoreState.isSDK() && txInfo != null) {
                // The transaction info extra is added only in SDK mode and only when a transaction
                // exists.
                response.putExtra("tx-info", txInfo);
            }

            // Foreign transaction id passed through from the request
            if (!TextUtils.isEmpty(apiInfo.getForeignTransactionId())) {
                response.putExtra("foreign-tx-id", apiInfo.getForeignTransactionId());
            }
        }

        return response;
    }

    /**
     * Send back a result to the caller with Intent or URI response
     *
     * @param activity The activity that will return the result
     * @param resultCode the result code to set on the response
     * @param message the message to include on the response
     * @param receiptSent has the receipt been send or not
     */
    public static void sendAffiliateResponse(Activity activity, int resultCode, String message,
            boolean receiptSent) {
        // Create result intent
        final Intent response = createAffiliateResponseIntent(resultCode, message, receiptSent);

        // Send result Intent or URI
        if (activity.getCallingActivity() != null) {
            // The result code doubles as the activity result code.
            activity.setResult(resultCode, response);
        } else {
            // With no calling activity, the response is delivered by starting the intent, either
            // the callback URI or the callback activity.
            activity.startActivity(response);
        }

        // Runs after the intent has been built, because building it reads the API information and
        // transaction that this clears.
        clearState();
        // no need for AffiliateLoginActivity to stay
        LoginActivity.finishStatic();
        activity.finish();
    }

    /**
     * cancel the current checkout and return to request users
     *
     * @param apiError the api result to set with result code
     * @param message to return with result intent
     */
    private void cancelAffiliateCheckout(int apiError, String message) {
        // create new activity with api result information
        Intent result = createAffiliateResponseIntent(apiError, message, false);

        // assign result as callbackActivity or callbackUrl.
        if (getCallingActivity() != null) {
            // Mirrors sendAffiliateResponse, except that it leaves through onBackPressed.
            setResult(apiError, result);
        } else {
            startActivity(result);
        }

        // resets all relevant objects
        clearState();

        //close current activity
        onBackPressed();

        // no need for AffiliateLoginActivity to stay
        LoginActivity.finishStatic();
    }

    /**
     * Clears the order pad, the API information and the hot plug listener.
     */
    private static void clearState() {
        // Resets the three singletons in turn: the order pad, the API information and the reader
        // hot plug listener.
        OrderModel.Instance().clearOrderPad();
        CoreState.Instance().get(UserModel.class).clearAPIInformation();
        CoreState.Instance().get(ReaderLibManager.class).clearHotPlugListener();
    }

    /**
     * @param title    of product to add to order model. Default title if empty
     * @param amount   of product
     */
    private void addProductToOrderModel(String title, double amount) {
        // A null or empty title falls back to the localized custom item hint.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.L10N_Order_hint_CustomItem);
        }

        kcProduct product = new kcProduct();
        product.setIsCustomItem(true);
        product.setTitle(title);
        kcPrice price = new kcPrice();
        // The amount is stored as the net price in high-precision backend format.
        price.setNet(BackendMoneyFormatUtils.formatAmountToHighPrecision(amount));
        product.addPrice(price);
        // Added as a custom item; populateApiInformation clears the pad beforehand, so at most one
        // such item comes from a request.
        OrderModel.Instance().addOrderItem(product, 0);
    }

    @Override
    public void onBackPressed() {
        //Reset state as the user has not completed checkout request
        if (!mReadyToGo) {
            mReadyToGo = true;
            if (isApiInformationPopulated()) {
                mUserModel.reset();
                OrderModel.Instance().clearOrderPad();
            }
        }
        super.onBackPressed();
    }

    /**
     * Checks run in order and the first failure wins; "USD" against a merchant currency of "EUR"
     * returns the mismatch message even when the affiliate key is missing as well. A null currency
     * passes the first check and is reported only after the key and app ID checks pass.
     */
    private static String getErrorMessageForApiInformation(UserModel.APIInformation apiInfo) {
        String errorMsg = null;
        if (apiInfo.getCurrency() != null
                && !OrderModel.Instance().getCurrency().equalsIgnoreCase(apiInfo.getCurrency())) {
            errorMsg = "Currency provided doesn't match merchant currency.";
        } else if (apiInfo.getAffiliateKey() == null) {
            errorMsg = "No affiliate key provided";
        } else if (apiInfo.getAppId() == null) {
            errorMsg = "No app ID provided";
        } else if (apiInfo.getCurrency() == null) {
            errorMsg = "No currency provided";
        } else if (OrderModel.Instance().getCount() == 0) {
            errorMsg = "Valid amount to charge was not provided";
        }
        return errorMsg;
    }

    /**
     * Start affiliate login activity, forwarding the result to the caller
     */
    private void startAffiliateLoginActivity() {
        // Forwarding the result lets the login screen answer this activity's caller directly.
        Intent startLogin = new Intent(this, LoginActivity.class);
        startLogin.putExtra(EXTRA_AFFILIATE, true);
        startLogin.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(startLogin);
    }

    private boolean isApiInformationPopulated() {
        return mUserModel.APIInformation().isApiInformationPopulated();
    }

    /**
     * Receives the reply to the checkout flow request posted by sendCheckoutRequest.
     */
    protected class CheckoutFlowResponseHandler extends
            RpcEventProgressHelper.ResponseProgressHandler {
        public CheckoutFlowResponseHandler(final Dialog progress) {
            super(progress);
        }

        @Override
        public void onError(final rpcEvent event) {
            com.fenvevo.merchant.serverdriven.model.Error error = event.getError();
            // Errors are ignored unless validation marked the API information as populated.
            if (isApiInformationPopulated()) {
                // The SDK, or any error without a proposal, returns to the caller with 6 for an IO
                // error and 2 otherwise; in app mode, proposals are passed to ProposalErrorHelper
                // instead.
                final boolean fallBackToApi = CoreState.isSDK() || !error.hasProposal();

                if (fallBackToApi) {
                    // 6 for IO errors, 2 for a failed transaction
                    int errorCode = event.isIOError()
                            ? 6
                            : 2;
                    cancelAffiliateCheckout(errorCode, error.getMessage());
                } else {
                    ProposalErrorHelper
                            .handleProposal(LoadSumUpPaymentsActivity.this,
                                    error.getData().getProposal());
                }
            }
        }

        @Override
        public void showErrorMessage(final rpcEvent event) {
            // The default message is shown only when there is no proposal, because onError handles
            // proposals.
            if (!event.getError().hasProposal()) {
                super.showErrorMessage(event);
            }
        }

        @Override
        public void onSuccess(final rpcEvent event) {
            // Opens the server-driven checkout page with the raw result JSON, forwarding the
            // result so that page answers the original caller, then finishes this activity.
            Intent activity = new Intent(LoadSumUpPaymentsActivity.this,
                    CheckoutAPIDrivenPageActivity.class);
            activity.putExtra("json_data",
                    event.getResultString());
            activity.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(activity);
            finish();
        }
    }

}
