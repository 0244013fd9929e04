/*
 * Shows a card-entry form built from server-supplied screen data and runs a two-step payment.
 * onCreate takes the first section's field set and the pay button from the screen, and
 * onCreateView binds the four inputs, attaches one validator per field, and wires the pay button
 * and the CVV keyboard action. Paying first posts a checkout request. That request's success
 * handler RSA-encrypts the card details with the returned public key and posts a manual-entry
 * request, whose handler records the transaction and posts a completion event. An error in either
 * step posts a FAILED completion for the order's current transaction id.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendManualEntryRequestEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.Accessory;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.FieldSet;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.CardIconUpdater;
import com.fenvevo.merchant.util.RSAUtils;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.merchant.validators.CardNumberTextWatcher;
import com.fenvevo.merchant.validators.ExpiryValidator;
import com.fenvevo.merchant.validators.FieldValidator;
import com.fenvevo.merchant.validators.Validator;

import icepick.Icepick;
import icepick.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualEntryFragment extends CheckoutFragment {

    /**
     * Key for the pay button in the screen data, used both in onCreate and in
     * applyValidationSupport.
     */
    private static final String REF_PAY_BUTTON = "pay_button";

    /**
     * Set from the fragment arguments on every onCreate and also saved into and restored from
     * instance state through Icepick.
     */
    @State Screen mScreenData;

    private FieldSet mFieldSet;
    private ButtonData mPayButtonData;
    /**
     * Holds one validator per input field and is filled by populateField. isFormValid, validate
     * and the expiry check all read from it.
     */
    private Map<EditText, Validator> mValidators;
    private EditText mCardNumberField;
    private EditText mExpireMonthField;
    private EditText mExpireYearField;
    private EditText mCvvField;
    private Button mPayButton;
    private CardIconUpdater mCardIconUpdater;
    private List<Accessory> mAccessories;
    private ExpiryValidator mExpiryValidator;

    public static Fragment newInstance(Screen screenData) {
        return ManualEntryFragmentBuilder.newManualEntryFragment(screenData);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // injectArguments runs after the restore and overwrites mScreenData with the arguments
        // copy every time, so the argument value is the one used. It throws IllegalStateException
        // if the arguments are missing.
        Icepick.restoreInstanceState(this, savedInstanceState);
        ManualEntryFragmentBuilder.injectArguments(this);

        // The screen must have at least one section with a field set, and only the first one is
        // used.
        mFieldSet = mScreenData.getSections().get(0).getFieldset();

        mPayButtonData = mScreenData.getButton(REF_PAY_BUTTON);

        // The number field must exist in the field set. Its accessories are needed by
        // findComponents to build the card icon updater, so this has to run before onCreateView.
        mAccessories = mFieldSet.getField(FieldSet.DisplayType.NUMBER).getAccessories();

        mValidators = new HashMap<>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manual_entry, container, false);

        // Order matters here. findComponents sets the field references that getFieldMapping pairs
        // with server fields, and addBasicValidation fills mValidators before
        // applyValidationSupport reads it through isFormValid.
        findComponents(view);
        addBasicValidation(view);
        populateComponents();
        applyValidationSupport();

        // Switches the shared payment controller to the manual-entry API each time the view is
        // created.
        CoreState.Instance().getPaymentController().setApi(Directive.Api.TXGW_MANUAL_ENTRY);
        Utils.showKeyboard(mCardNumberField);

        return view;
    }

    private void findComponents(View view) {
        mCardNumberField = (EditText) view.findViewById(R.id.card_number_field);
        mExpireMonthField = (EditText) view.findViewById(R.id.expire_month_field);
        mExpireYearField = (EditText) view.findViewById(R.id.expire_year_field);
        mCvvField = (EditText) view.findViewById(R.id.card_cvv_field);
        mPayButton = (Button) view.findViewById(R.id.pay_button);
        ImageView cardIconView = (ImageView) view.findViewById(R.id.card_icon);
        mCardIconUpdater = new CardIconUpdater(getActivity(), cardIconView, mAccessories);
    }

    private void applyValidationSupport() {
        ButtonData buttonData = mScreenData.getButton(REF_PAY_BUTTON);
        // The button is gated only when the server asks for it. For example, if three of the four
        // validators are valid, isFormValid returns false and the button is disabled; otherwise
        // the button stays enabled whatever the input.
        if (buttonData != null && buttonData.isApplyValidation()) {
            mPayButton.setEnabled(isFormValid());
        }
    }

    private void populateComponents() {
        // Without pay button data the button is hidden and none of the listeners below are
        // attached, including the card-number watcher.
        if (mPayButtonData == null) {
            mPayButton.setVisibility(View.GONE);
        } else {
            mPayButton.setText(mPayButtonData.getName());
            mPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    validateAndCheckout();
                }
            });

            // Re-checks the form on every CVV change, so typing the last digit into the last field
            // can enable the button without the field losing focus.
            mCvvField.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {
                @Override
                public void afterTextChanged(final Editable editable) {
                    applyValidationSupport();
                }
            });

            mCvvField.setImeActionLabel(mPayButtonData.getName(), EditorInfo.IME_ACTION_GO);

            mCvvField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(final TextView v, final int actionId,
                        final KeyEvent event) {
                    boolean handled = false;

                    // The soft keyboard's GO action can arrive with a null event. A hardware Enter
                    // is accepted only on key-up, so one press triggers a single checkout rather
                    // than one on down and another on up.
                    if (actionId == EditorInfo.IME_ACTION_GO || (event != null
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_UP)) {
                        validateAndCheckout();
                        handled = true;
                    }
                    return handled;
                }
            });

            mCardNumberField.addTextChangedListener(
                    new CardNumberTextWatcher(mCardNumberField, mCardIconUpdater));
        }
    }

    private void validateAndCheckout() {
        // The expiry check runs first, and because of the &&, the per-field validators are not run
        // when it fails.
        if (mExpiryValidator.validate() && validate()) {
            // The handler owns the processing dialog, and its onSuccess continues the flow into
            // sendManualEntryRequest.
            RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> responseHandler =
                    new CheckoutResponseHandler(ProgressDialogHelper.getProcessingDialog(
                            getActivity()));

            CoreState.getBus().post(
                    new SendCheckoutRequestEvent(Directive.SEND_TXGW_CHECKOUT, responseHandler, null));

            Utils.hideKeyboard(getActivity());
        }
    }

    /**
     * Encrypts the entered card details with the checkout's public key and posts the manual
     * entry request.
     *
     * @param checkoutResponseData CheckoutResponseData
     * @param responseHandler RpcEventHandler
     */
    void sendManualEntryRequest(final CheckoutResponseData checkoutResponseData,
            final RpcEventProgressHelper.RpcEventHandler responseHandler) {
        // The field values are read when the checkout response arrives, not when the button was
        // pressed.
        JSONObject jsonData = createCardDetails(mCardNumberField.getText().toString(),
                mExpireYearField.getText().toString(), mExpireMonthField.getText().toString(),
                mCvvField.getText().toString());

        String data = jsonData.toString();

        // The JSON text is encrypted with the public key from the checkout response, and the
        // result is passed on as a Base64 string.
        String encryptedData = RSAUtils.encryptAndBase64(
                RSAUtils.getKey(checkoutResponseData.getPublicKey()), data);

        Directive directive = getManualEntryDirective();

        // The directive is null when the screen has no pay button or the button carries no
        // directive.
        CoreState.getBus().post(
                new SendManualEntryRequestEvent(encryptedData, checkoutResponseData, directive,
                        responseHandler));
    }

    /**
     * Builds the payload with "pan", "expiry_date" and "csc". Whitespace is stripped from the card
     * number, so "1234 5678" becomes "12345678", and the expiry is built by TimeUtils from the
     * year and month strings. On JSONException it logs, posts a failed completion, and still
     * returns the object with whatever fields were put.
     */
    private JSONObject createCardDetails(String cardNumber, String expireYear, String expireMonth,
            String cvv) {
        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("pan", StringUtils.removeWhiteSpaces(cardNumber));
            jsonData.put("expiry_date", TimeUtils.getExpirationDate(expireYear, expireMonth));
            jsonData.put("csc", cvv);
        } catch (JSONException e) {
            Log.e("Exception during pan card_detail creation", e);
            failTransaction();
        }

        return jsonData;
    }

    private Directive getManualEntryDirective() {
        return mPayButtonData == null ? null :
                mPayButtonData.getDirective() == null ? null
                        : mPayButtonData.getDirective();
    }

    /**
     * Handles the first step, the checkout request. Success starts the encrypted manual-entry
     * request and error fails the transaction.
     */
    private class CheckoutResponseHandler
            extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

        private CheckoutResponseHandler(final Dialog dialog) {
            super(dialog);
        }

        @Override
        public void onError(final rpcEvent responseEvent) {
            failTransaction();
        }

        @Override
        public void onSuccess(final rpcEventCheckout event) {
            CheckoutResponseData checkoutResponseData = event.getCheckoutResponseData();

            // The second step gets its own processing dialog and handler.
            sendManualEntryRequest(checkoutResponseData, new ManualEntryResponseHandler(
                    ProgressDialogHelper.getProcessingDialog(getActivity())));
        }
    }

    /**
     * Handles the manual-entry response, which is the last step of the payment.
     */
    private class ManualEntryResponseHandler
            extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {
        public ManualEntryResponseHandler(final Dialog dialog) {
            super(dialog);
        }

        @Override
        public void onError(final rpcEvent responseEvent) {
            failTransaction();
        }

        @Override
        public void onSuccess(final rpcEventCheckout event) {
            // Only a non-empty id replaces the one already stored on the order.
            if (!TextUtils.isEmpty(event.getTxId())) {
                OrderModel.Instance().setTransactionId(event.getTxId());
            }
            TransactionHelper.storeTransactionInfo(event);

            // The completion event carries the response's own id, status and result text, even
            // when that id was empty.
            CoreState.getBus().post(
                    new CompleteTransactionEvent(event.getTxId(), event.getTransactionStatus(),
                            event.getResultString()));
        }
    }

    /**
     * Reports failure with whatever transaction id the order currently holds.
     */
    private void failTransaction() {
        CoreState.getBus().post(new CompleteTransactionEvent(
                OrderModel.Instance().getTransactionId(), TransactionStatus.FAILED));
    }

    private void addBasicValidation(final View view) {
        Map<String, FieldLayoutEntry> idMap = getFieldMapping(view);

        Map<String, Field> fields = mFieldSet.getFields();

        // Each server field key must match one of the four display-type names in getFieldMapping.
        // An unmapped key yields a null entry, and populateField then fails on entry.getField().
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            populateField(entry.getValue(), idMap.get(entry.getKey()));
        }

        String errorString = getString(R.string.L10N_Err_CardPayment_Expired);
        // The month and year validators are looked up by field, so they are null if the field set
        // lacks either field.
        mExpiryValidator =
                new ExpiryValidator(mValidators.get(mExpireMonthField), mExpireMonthField,
                        mValidators.get(mExpireYearField), mExpireYearField, errorString);
    }

    private void populateField(final Field fieldData, final FieldLayoutEntry entry) {
        final EditText field = entry.getField();

        // The expiry-year entry is built without a title view, hence this check.
        if (entry.getTitle() != null) {
            entry.getTitle().setText(fieldData.getTitle());
        }
        if (!TextUtils.isEmpty(fieldData.getPlaceholderText())) {
            field.setHint(fieldData.getPlaceholderText());
        }
        if (fieldData.isMasked()) {
            field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        Validator validator = new FieldValidator(field, fieldData.getValidation());

        mValidators.put(field, validator);

        // Validating on blur shows a field's error as soon as the user leaves it, and the pay
        // button state is then refreshed.
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View view, final boolean isFocused) {
                if (!isFocused) {
                    //perform validation but ignore result
                    mValidators.get(field).validate();
                    applyValidationSupport();
                }
            }
        });
    }

    private class FieldLayoutEntry {

        private final TextView mTitle;
        private final EditText mField;

        private FieldLayoutEntry(final TextView title, final EditText field) {
            mTitle = title;
            mField = field;
        }

        private TextView getTitle() {
            return mTitle;
        }

        private EditText getField() {
            return mField;
        }
    }

    /**
     * Stops at the first invalid validator. An empty map counts as valid.
     */
    private boolean isFormValid() {
        for (Validator v : mValidators.values()) {
            if (!v.isValid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Calls validate on every field without stopping at the first failure, so each field updates
     * its own error state. The result is true only if all of them pass.
     */
    private boolean validate() {
        boolean result = true;

        for (EditText field : mValidators.keySet()) {
            if (!mValidators.get(field).validate()) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Keys are the display types' string forms, so they line up with the field set's keys in
     * addBasicValidation. The year input has no title view of its own.
     */
    private Map<String, FieldLayoutEntry> getFieldMapping(final View view) {
        Map<String, FieldLayoutEntry> entries = new HashMap<>();

        entries.put(FieldSet.DisplayType.NUMBER.toString(),
                new FieldLayoutEntry((TextView) view.findViewById(R.id.card_number_title),
                        mCardNumberField));

        entries.put(FieldSet.DisplayType.EXPIRATION_MONTH.toString(),
                new FieldLayoutEntry((TextView) view.findViewById(R.id.card_expire_title),
                        mExpireMonthField));

        entries.put(FieldSet.DisplayType.EXPIRATION_YEAR.toString(),
                new FieldLayoutEntry(null, mExpireYearField));

        entries.put(FieldSet.DisplayType.CVV.toString(),
                new FieldLayoutEntry((TextView) view.findViewById(R.id.card_cvv_title),
                        mCvvField));

        return entries;
    }

    /**
     * Returns null when no screen data has been set.
     */
    @Override
    public String getTitle() {
        return mScreenData != null ? mScreenData.getTitle() : null;
    }
}
