/*
 * Holds the signed-in merchant's state: the access token, the parsed UserDetails, the VAT and
 * product-shelf sub-models, and a lazily created APIInformation record for external API calls.
 * Login and detail updates are posted as rpc actions through rpcManager. The responses come back
 * through onEvent, which is registered by the constructor via initialize and registerListeners.
 * Successful responses update the state and are re-broadcast as kcEvents to this dispatcher's own
 * listeners, while failures are wrapped in kcEventError. Most getters dereference mUserDetails
 * without a null check, so they may only be called after a login or details response has been
 * processed.
 */
package com.fenvevo.merchant.Models;

import android.support.annotation.Nullable;

import com.fenvevo.adyen.AdyenCredentials;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetShelfDetails;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithAccessToken;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithPassword;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetVats;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogout;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.DetailsUpdatedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONObject;

public class UserModel  extends EventDispatcher<kcEvent> implements EventDispatcher.kcEventListener
{
    /**
     * A random key generated per instance. It is shared by all three addListener calls so that
     * unRegisterListeners can pass the same key to rmvListener.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();
    /**
     * A null value means logged out (see isLoggedIn). It is set from a successful login event and
     * cleared when a login error arrives.
     */
    protected String mAccessToken;
    protected VatsModel mVatsModel;
    protected ProductShelvesModel mShelvesModel;
    private rpcManager mRpcManager;
    /**
     * Stays null until processLoginEvent or a details response calls updateUserDetails. Until
     * then, every getter that reads it throws NullPointerException.
     */
    private UserDetails mUserDetails;
    /**
     * Created on first access by APIInformation(), and set back to null by clearAPIInformation and
     * reset.
     */
    private APIInformation mApiInformation;

    public AdyenCredentials getAdyenCredentials() {
        return mUserDetails.getUser().getAdyenCredentials();
    }

    public static class kcEventLogin extends kcModelEvent
    {
    }

    public static class kcEventLogout extends kcModelEvent
    {
    }

    public static class kcEventUpdateSettings extends kcModelEvent {
    }

    /**
     * Wraps a failed rpcEvent. getKind classifies the wrapped event by its class, so
     * processErrorEvent can tell a failed login from other failures.
     */
    public static class kcEventError extends kcModelEvent.kcModelErrorEvent
    {
        public kcEventError(rpcEvent errorEvent)
        {
            super(errorEvent);
        }

        @Override
        public int getKind()
        {
            return UserModel.getEventKind(getEventObject());
        }
    }

    private static final int ERROR_UNKNOWN = 0;
    private static final int ERROR_LOGIN = 1;
    private static final int ERROR_LOGOUT = 2;

    /**
     * Maps an event class to an error code. For example, rpcEventLogin gives 1 and rpcEventLogout
     * gives 2. rpcEventGetDetails matches neither, so it is logged and gives 0.
     */
    public static int getEventKind(rpcEvent ev)
    {
        // Starts at 0, which equals ERROR_UNKNOWN, so any unmatched class returns the unknown
        // code.
        int res = 0;

        if (ev instanceof rpcEventLogin)
        {
            res = ERROR_LOGIN;
        }
        else if (ev instanceof rpcEventLogout)
        {
            res = ERROR_LOGOUT;
        }
        else
        {
            Log.e("Unknown event class: " + ev.getClass().getSimpleName());
        }

        return res;
    }

    @Inject
    public UserModel(rpcManager rpcManager) {
        // Must be assigned before initialize, because registerListeners calls addListener on it.
        mRpcManager = rpcManager;
        initialize();
    }

    /**
     * Creates fresh sub-models before registering, so the null checks in registerListeners pass
     * and both sub-models register along with this model.
     */
    public void initialize() {
        mVatsModel = new VatsModel();
        mShelvesModel = new ProductShelvesModel();
        registerListeners();
    }

    /**
     * Returns the same instance on every call until clearAPIInformation or reset discards it; the
     * next call then builds a new one with default values.
     */
    public APIInformation APIInformation() {
        if (mApiInformation == null) {
            mApiInformation = new APIInformation();
        }

        return mApiInformation;
    }

    public void clearAPIInformation() {
        mApiInformation = null;
    }

    /**
     * Removes the listeners of this model and both sub-models, and drops APIInformation. The
     * access token and user details are kept, and initialize must run again before events are
     * received.
     */
    public void reset() {
        unRegisterListeners();
        mApiInformation = null;
    }

    /**
     * Depends only on the token, not on whether user details have been loaded.
     */
    public boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void clearAccessToken() {
        setAccessToken(null);
    }

    /**
     * Turns null into an empty string; other values pass through unchanged.
     */
    protected static String validate(String value) {
        return (value == null ? "" : value);
    }


    protected UserDetails getUserDetails() {
        return mUserDetails;
    }

    public UserDetails.Business getBusiness() {
        return mUserDetails.getBusiness();
    }

    public String getMerchantCode() {
        return getBusiness().getMerchantCode();
    }

    public String getBusinessName() {
        return getBusiness().getBusinessName();
    }

    public String getBusinessCountryCode() {
        return getBusiness().getCountry().getIsoCode();
    }

    public String getServerCurrencyCode() {
        return getBusiness().getCountry().getCurrency().getCode();
    }

    public boolean isAdvancedModeOn() {
        return getAdvancedModeFeatureSetting().isEnabled();
    }

    /**
     * Because && binds tighter than ||, this reads A || B || (C && size > 1). For example, with
     * mobile changes not allowed, no reader needing setup, reader changes allowed and a single
     * preference, the result is false.
     */
    public boolean isPaymentSettingAllowed() {
        return getMobilePaymentFeatureSetting().isChangeAllowed()
                || containsReaderWithSetup(getCheckoutPreferences())
                || getReaderPaymentFeatureSetting().isChangeAllowed()
                && getCheckoutPreferences().size() > 1;
    }

    public boolean isPrintingUnavailable() {
        return mUserDetails.getSettings().isPrintersUnavailable();
    }

    /**
     * Returns true as soon as one preference includes any of the three reader kinds. An empty list
     * returns false.
     */
    private boolean containsReaderWithSetup(List<CheckoutPreference> checkoutPreferences) {
        for (CheckoutPreference cp : checkoutPreferences) {
            if (cp.includesPinPlusGmx() || cp.includesPinPlusAir()|| cp.includesMiuraAdyenReader()) {
                return true;
            }
        }
        return false;
    }

    public FeatureSetting getCashPaymentFeatureSetting() {
        return mUserDetails.getSettings().getCashPayment();
    }

    public FeatureSetting getMobilePaymentFeatureSetting() {
        return mUserDetails.getSettings().getMobilePayment();
    }

    public FeatureSetting getAdvancedModeFeatureSetting() {
        return mUserDetails.getSettings().getAdvancedMode();
    }

    public FeatureSetting getReaderPaymentFeatureSetting() {
        return mUserDetails.getSettings().getReaderPayment();
    }

    public FeatureSetting getBarcodeScannerFeatureSetting() {
        return mUserDetails.getSettings().getBarcodeScanner();
    }

    public FeatureSetting getReferralFeatureSetting() {
        return mUserDetails.getSettings().getReferral();
    }

    public FeatureSetting getTippingFeatureSetting() {
        return mUserDetails.getSettings().getTipping();
    }

    public boolean isEmployeesEnabled() {
        return this.mUserDetails.getSettings().isEmployeesEnabled();
    }

    public String getLocalisedBusinessCountryName() {
        final String businessCountryCode = getBusinessCountryCode();
        // The "en" language only completes the Locale. getDisplayCountry() renders the country in
        // the default display locale, so code "DE" gives "Germany" on an English device.
        final Locale businessCountryLocale = new Locale("en", businessCountryCode);
        final String localisedBusinessCountryName = businessCountryLocale.getDisplayCountry();
        // Falls back to the server's English country name only when the display name is null, and
        // validate turns a missing name into "".
        return localisedBusinessCountryName == null
                ? validate(getBusiness().getCountry().getEnName())
                : localisedBusinessCountryName;
    }

    public int getSelectedCheckoutPreferenceId() {
        return this.mUserDetails.getSettings().getCheckoutPreferenceId();
    }

    /**
     * Scans the list linearly and keeps the first preference whose id equals the server's selected
     * id. If none match, the result is null.
     */
    @Nullable
    public CheckoutPreference getSelectedCheckoutPreference() {
        int selectedPreferenceId = getSelectedCheckoutPreferenceId();
        CheckoutPreference selectedCheckoutPreference = null;
        for (CheckoutPreference checkoutPreference : getCheckoutPreferences()) {
            if (selectedPreferenceId == checkoutPreference.getId()) {
                selectedCheckoutPreference = checkoutPreference;
                break;
            }
        }
        return selectedCheckoutPreference;
    }

    /**
     * Returns null whenever no preference matches the selected id. It calls the scan twice, so two
     * full passes over the list are made.
     */
    public ReaderType getSelectedReaderType() {
        return getSelectedCheckoutPreference() == null
                ? null
                : getSelectedCheckoutPreference().getReaderType();
    }

    public List<CheckoutPreference> getCheckoutPreferences() {
        return this.mUserDetails.getCheckoutPreferences();
    }

    public String getSupportPhoneNumber() {
        return mUserDetails.getData().getSupportPhone().getUnformatted();
    }

    public String getUserVisibleSupportPhoneNumber() {
        return mUserDetails.getData().getSupportPhone().getFormatted();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public VatsModel getVatsModel() {
        return mVatsModel;
    }

    public ProductShelvesModel getShelvesModel() {
        return mShelvesModel;
    }

    /**
     * The result arrives later through onEvent as rpcEventLogin, which stores the token. This
     * method itself changes no state.
     */
    public void logInWithPassword(String email, String password, boolean isPasswordHashed, RpcEventProgressHelper.RpcEventHandler progress) {
        mRpcManager.postAction(new rpcActionLoginWithPassword(email, password, isPasswordHashed), true, null, progress);
    }

    /**
     * Sends the token held in APIInformation, not mAccessToken. If no APIInformation exists yet,
     * calling APIInformation() creates one whose token is still null.
     */
    public void logInWithAccessToken(RpcEventProgressHelper.RpcEventHandler progress) {
        mRpcManager.postAction(new rpcActionLoginWithAccessToken(APIInformation().getAccessToken()), true, null, progress);
    }

    public void fetchUserShelves() {
        // No handler is passed, and this model only listens for login, logout and details events,
        // so the shelf response is not processed in this class.
        mRpcManager.postAction(new rpcActionGetShelfDetails());
    }

    /**
     * The request is sent only while a token is held. The progress handler is wrapped in
     * UpdateDetails, whose onSuccess applies the returned details.
     */
    public void sendUserDetailsUpdate(rpcActionUpdateDetails action, RpcEventProgressHelper.RpcEventHandler progress) {
        if (isLoggedIn()) {
            mRpcManager.postAction(action, true, null, new UpdateDetails(progress));
        } else {
            Log.e("changeSetting - User is not logged in");
        }
    }

    public boolean getServerSetting_IncludingVat() {
        return mUserDetails.getSettings().isIncludeVat();
    }


    /**
     * Signup counts as complete when no URL is available, either because the signup block is
     * absent or because it has no URL.
     */
    public boolean isDashboardSignupComplete() {
        return getDashboardSignupUrl() == null;
    }

    @Nullable
    public String getDashboardSignupUrl() {
        return mUserDetails.getData().getSignup() == null ? null : mUserDetails.getData().getSignup().getUrl();
    }

    @Nullable
    public String getCompleteSignupLabel() {
        return mUserDetails.getData().getSignup() == null ? null : mUserDetails.getData().getSignup().getLabel();
    }

    /**
     * True only when the signup block exists and is flagged as enforced; an absent block means
     * signup is not enforced.
     */
    public boolean isSignupEnforced() {
        return mUserDetails.getData().getSignup() != null && mUserDetails.getData().getSignup().isEnforced();
    }

    public List<Field> getTerminalDescriptionFields() {
        return this.mUserDetails.getDescription();
    }

    public List<Double> getTipRates() {
        return this.mUserDetails.getSettings().getTipRates();
    }

    public List<BrandingLogo> getBrandingLogos() {
        return this.mUserDetails.getData().getBrandingLogos();
    }

    /**
     * Stores the token first, then the details, then broadcasts, so listeners of kcEventLogin
     * already see isLoggedIn true and populated details. Passing the event to updateUserDetails
     * means rpcEventLogin is a kind of rpcEventGetDetails.
     */
    public void processLoginEvent(rpcEventLogin eventLogin)
    {
        setAccessToken(eventLogin.getAccessToken());
        updateUserDetails(eventLogin);
        // send our event to upstream
        sendEvent(new kcEventLogin());
    }

    /**
     * A parse failure is rethrown as an unchecked IllegalStateException, leaving the previous
     * mUserDetails in place.
     */
    private void updateUserDetails(rpcEventGetDetails event) {
        try {
            mUserDetails = event.getUserDetails();
        } catch (JsonParsingException e) {
            throw new IllegalStateException("Fatal error parsing user details");
        }
        // The VAT rates inside the details response are re-wrapped under a "result" key as a new
        // rpcEventGetVats. VatsModel.recover then reads them as if they came from a separate VAT
        // request.
        Object vatRates = jsonUtil.getObject(event.getResultObject(), "data.merchant_vat_rates");
        JSONObject vatResult = new JSONObject();
        jsonUtil.setObject(vatResult, "result", vatRates);

        if (getVatsModel() != null) {
            getVatsModel().recover(new rpcEventGetVats(vatResult));
        } else {
            Log.e("Vats model seems to be null");
        }
    }


    /**
     * Only network-type events are handled. Errors are wrapped and forwarded, and successful
     * events are dispatched by class.
     */
    @Override
    public void onEvent(kcEvent event)
    {
        switch (event.getType())
        {
            case kEventType_network:
                // The cast assumes that every network-type event is an rpcEvent.
                rpcEvent ev = (rpcEvent) event;
                if (ev.isError())
                {
                    processErrorEvent(new kcEventError(ev));
                }
                else
                {
                    // Handle the kcEvent
                    if (event instanceof rpcEventLogin)
                    {
                        processLoginEvent((rpcEventLogin) ev);
                    }
                    else if (event instanceof rpcEventGetDetails)
                    {
                        onUserDetailsUpdateResponse((rpcEventGetDetails) ev);
                    }
                    else if (event instanceof rpcEventLogout)
                    {
                        sendEvent(new kcEventLogout());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A failed login clears the token so that isLoggedIn turns false. Other failures keep the
     * token. Every error is still forwarded to this model's listeners.
     */
    private void processErrorEvent(kcEventError errEvent)
    {
        if (ERROR_LOGIN == errEvent.getKind())
        {
            clearAccessToken();
        }
        // send our event to upstream
        sendEvent(errEvent);
    }

    /**
     * Notifies two separate channels: this dispatcher's kcEvent listeners and the application bus
     * through CoreState.
     */
    private void onUserDetailsUpdateResponse(rpcEventGetDetails ev) {
        updateUserDetails(ev);
        sendEvent(new kcEventUpdateSettings());
        CoreState.getBus().post(new DetailsUpdatedEvent());
    }

    /**
     * Registers for the three event classes handled in onEvent. The null checks skip any sub-model
     * that has not been created yet.
     */
    @Override
    public void registerListeners()
    {
        mRpcManager.addListener(mEventListenerKey, this, rpcEventLogin.class);
        mRpcManager.addListener(mEventListenerKey, this, rpcEventLogout.class);
        mRpcManager.addListener(mEventListenerKey, this, rpcEventGetDetails.class);
        if (mShelvesModel != null)
        {
            mShelvesModel.registerListeners();
        }
        if (mVatsModel != null)
        {
            mVatsModel.registerListeners();
        }

    }

    /**
     * Mirrors registerListeners: removes this model's registrations by key, then unregisters each
     * existing sub-model.
     */
    @Override
    public void unRegisterListeners()
    {
        mRpcManager.rmvListener(mEventListenerKey);
        if (mShelvesModel != null)
        {
            mShelvesModel.unRegisterListeners();
        }
        if (mVatsModel != null)
        {
            mVatsModel.unRegisterListeners();
        }
    }

    /**
     * Creates APIInformation as a side effect. The result stays false until
     * setApiInformationPopulated(true) is called.
     */
    public boolean isAffiliateTransaction() {
        return APIInformation().isApiInformationPopulated();
    }

    /**
     * A non-static inner class with a private constructor, so only UserModel can create it,
     * through APIInformation(). Several string fields default to "", while the access token,
     * foreign transaction id and callback fields default to null.
     */
    public class APIInformation {
        public static final String TYPE_CALLBACK_URL = "callback_url";

        public static final String TYPE_ACTIVITY_FOR_RESULT = "activity_for_result";

        public static final String TYPE_CALLBACK_ACTIVITY = "callback_activity";

        private String mAffiliateKey = "";
        private String mAccessToken;
        private String mAppId = "";
        private String mReceiptPhoneNumber = "";
        private String mReceiptEmailAddress = "";
        private String mForeignTransactionId;
        private String mCurrencyCode = "";
        private String mCallbackType;
        /**
         * addAdditionalInfo merges into this map, so a later value for an existing key overwrites
         * the earlier one. getAdditionalInfo returns the map itself.
         */
        private Map<String, String> mAdditionalInfo = new HashMap<>();
        /**
         * Defaults to 0 until setFailedResultCode is called.
         */
        private int mFailedResultCode;
        private boolean mApiInformationPopulated;
        private boolean mIsStartedFromOldApi;
        private String mCallbackActivity;

        private String mCallbackUrlSuccess;
        private String mCallbackUrlFailure;
        private String mCallbackUrl;

        private APIInformation() {
        }

        public void setAffiliateKey(String affkey) {
            mAffiliateKey = affkey;
        }

        public void setAccessToken(String accessToken) {
            mAccessToken = accessToken;
        }

        public void setForeignTransactionId(String foreignTransactionId) {
            mForeignTransactionId = foreignTransactionId;
        }

        public void setAppId(String appID) {
            mAppId = appID;
        }

        public void setReceiptPhoneNumber(String receiptPhoneNumber) {
            mReceiptPhoneNumber = receiptPhoneNumber;
        }

        public void setReceiptEmailAddress(String receiptEmailAddress) {
            mReceiptEmailAddress = receiptEmailAddress;
        }

        public void setCurrency(String currency) {
            mCurrencyCode = currency;
        }

        public void addAdditionalInfo(Map<String, String> map) {
            mAdditionalInfo.putAll(map);
        }

        public void setFailedResultCode(int code) {
            mFailedResultCode = code;
        }

        public void setApiInformationPopulated(boolean apiTransactionCall) {
            mApiInformationPopulated = apiTransactionCall;
        }

        public void setCallbackActivity(String callbackActivity) {
            mCallbackActivity = callbackActivity;
        }

        public void setCallbackUrls(String successUrl, String failureUrl) {
            mCallbackUrlSuccess = successUrl;
            mCallbackUrlFailure = failureUrl;
        }

        public void setCallbackUrl(String callbackUrl) {
            mCallbackUrl = callbackUrl;
        }

        public String getAffiliateKey() {
            return mAffiliateKey;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getAppId() {
            return mAppId;
        }

        public String getReceiptPhoneNumber() {
            return mReceiptPhoneNumber;
        }

        public String getReceiptEmailAddress() {
            return mReceiptEmailAddress;
        }

        public String getCurrency() {
            return mCurrencyCode;
        }

        public Map<String, String> getAdditionalInfo() {
            return mAdditionalInfo;
        }

        public String getForeignTransactionId() {
            return mForeignTransactionId;
        }

        public int getFailedResultCode() {
            return mFailedResultCode;
        }

        public boolean isApiInformationPopulated() {
            return mApiInformationPopulated;
        }

        public String getCallbackActivity() {
            return mCallbackActivity;
        }

        public String getCallbackUrlForSuccess() {
            return mCallbackUrlSuccess;
        }

        public String getCallbackUrlForFailure() {
            return mCallbackUrlFailure;
        }

        public String getCallbackUrl() {
            return mCallbackUrl;
        }

        public boolean isStartedFromOldApi() {
            return mIsStartedFromOldApi;
        }

        public void setIsStartedFromOldApi(boolean isStartedFromOldApi) {
            mIsStartedFromOldApi = isStartedFromOldApi;
        }

        @Override
        public String toString() {
            // The output leaves out the access token, foreign transaction id, callback URL,
            // callback type and old-API flag.
            return "APIInformation{" +
                    "mAffiliateKey='" + mAffiliateKey + '\'' +
                    ", mAppId='" + mAppId + '\'' +
                    ", mReceiptPhoneNumber='" + mReceiptPhoneNumber + '\'' +
                    ", mReceiptEmailAddress='" + mReceiptEmailAddress + '\'' +
                    ", mCurrencyCode='" + mCurrencyCode + '\'' +
                    ", mAdditionalInfo=" + mAdditionalInfo +
                    ", mFailedResultCode=" + mFailedResultCode +
                    ", mApiInformationPopulated=" + mApiInformationPopulated +
                    ", mCallbackActivity='" + mCallbackActivity + '\'' +
                    ", mCallbackUrlSuccess='" + mCallbackUrlSuccess + '\'' +
                    ", mCallbackUrlFailure='" + mCallbackUrlFailure + '\'' +
                    '}';
        }

        public String getCallbackType() {
            return mCallbackType;
        }

        public void setCallbackType(String callbackType) {
            mCallbackType = callbackType;
        }
    }

    /**
     * Adapts a caller's progress handler for details updates. onSuccess applies the response
     * through the same path as the listener route.
     */
    protected class UpdateDetails extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails> {
        public UpdateDetails(RpcEventProgressHelper.RpcEventHandler progress) {
            super(progress);
        }

        @Override
        public void onSuccess(rpcEventGetDetails event) {
            onUserDetailsUpdateResponse(event);
        }

        @Override
        public void onError(rpcEvent event) {

        }
    }
}
