/*
 * Runs a checkout where the customer is sent an SMS. The merchant enters or picks a phone number,
 * the action button posts a checkout request on the event bus, and later presses poll the
 * transaction status. Labels, button directives and phone validation rules all come from a
 * server-supplied Screen passed as a fragment argument. A single SmsState field records the
 * current step: updateUI sets it and redraws the image, text and button, and the click, editor and
 * back handlers branch on it. Replies reach inner handler classes, which either post a
 * CompleteTransactionEvent or return the screen to WAITING_FOR_CUSTOMER.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCancelCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendCancelCheckoutRequest;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.merchant.validators.PhoneNumberValidator;
import com.fenvevo.merchant.validators.ValidPhoneWatcher;

import icepick.Icepick;
import icepick.State;

import javax.inject.Inject;

public class SmsEntryFragment extends CheckoutFragment {
    /**
     * Request code for the contact picker; onActivityResult acts only on results carrying this
     * value.
     */
    private static final int REQUEST_CODE_PICK_PHONE_NUMBER = 2;
    /**
     * Key into the screen's supplementary info for the text shown once the SMS has gone out.
     */
    private static final String SUPP_TEXT_SENT = "text_sent";
    private EditText mPhoneNumberField;
    private Field mPhoneNumberFieldData;
    private ButtonData mSendSmsButtonData;
    private ButtonData mCheckStatusButtonData;
    private ButtonData mCancelButtonData;
    private PhoneSpec mPhoneSpecData;
    /**
     * Read from the fragment arguments in every onCreate, and also saved and restored by Icepick.
     */
    @State
    Screen mScreenData;
    private TextView mSmsInfo;
    private Button mSmsActionButton;
    private ImageView mSmsStateImage;
    /**
     * Null until onCreateView calls updateUI; each new view starts again at ENTER_PHONE.
     */
    private SmsState mCurrentSmsState;
    @Inject
    UserModel mUserModel;
    @Inject
    EventTracker mTracker;

    /**
     * The builder stores the screen in the arguments under "screenData". A fragment created
     * without those arguments makes onCreate throw IllegalStateException.
     */
    public static Fragment newInstance(Screen screen) {
        return SmsEntryFragmentBuilder.newSmsEntryFragment(screen);
    }

    /**
     * Injects UserModel and EventTracker at construction, so both are ready before onCreate and
     * setComponents use them.
     */
    public SmsEntryFragment() {
        CoreState.Instance().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // Runs after the Icepick restore, so the argument value replaces any restored screen.
        SmsEntryFragmentBuilder.injectArguments(this);

        // Requires at least one section with at least one field. Indexing an empty list throws,
        // and the first field's validation must carry a PhoneSpec.
        mPhoneNumberFieldData = mScreenData.getSections().get(0).getFields().get(0);
        mPhoneSpecData = mPhoneNumberFieldData.getValidation().getPhoneSpec();
        // Buttons are looked up by their server-side names; the directives they carry are what the
        // requests send.
        mSendSmsButtonData = mScreenData.getButton("send_sms_button");
        mCheckStatusButtonData = mScreenData.getButton("check_sms_status_button");
        mCancelButtonData = mScreenData.getButton("cancel_sms_checkout_button");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sms_entry, container, false);

        // setComponents must come first, because setUpEditTextState hands mPhoneNumberField and
        // mSmsActionButton to listeners and updateUI draws into all four views.
        setComponents(rootView);
        setUpEditTextState();
        updateUI(SmsState.ENTER_PHONE);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        Icepick.saveInstanceState(this, state);
    }

    private void setComponents(View rootView) {
        mPhoneNumberField = (EditText) rootView.findViewById(R.id.phone_number_field);
        mSmsActionButton = (Button) rootView.findViewById(R.id.sms_action_button);
        mSmsInfo = (TextView) rootView.findViewById(R.id.sms_info);
        mSmsStateImage = (ImageView) rootView.findViewById(R.id.sms_state_images);

        // Prefills the field with the stored receipt number only when the API information is
        // populated and that number is non-empty.
        if (mUserModel.APIInformation().isApiInformationPopulated() && !TextUtils.isEmpty(mUserModel.APIInformation().getReceiptPhoneNumber())) {
            mPhoneNumberField.setText(mUserModel.APIInformation().getReceiptPhoneNumber());
        }

        mSmsActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In CHECKING_STATUS and SENDING_SMS, updateUI disables the button and the switch
                // has no case, so a press there does nothing.
                switch (mCurrentSmsState) {
                    case ENTER_PHONE:
                        handleSendSmsClick(mSendSmsButtonData.getDirective());
                        break;
                    case WAITING_FOR_CUSTOMER:
                        handleCheckStatusClick(mCheckStatusButtonData.getDirective());
                        break;
                }
            }
        });

        // Hides the contact icon when OSUtils reports no picker. Otherwise it launches a pick of
        // phone entries, whose result is handled in onActivityResult.
        if (!OSUtils.isContactPickerAvailable(getActivity())) {
            rootView.findViewById(R.id.pick_phone_contact).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.pick_phone_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTracker.checkoutEvent("mobile_payment_pick_contact");
                    Intent pickContact = new Intent(Intent.ACTION_PICK);
                    pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(pickContact, REQUEST_CODE_PICK_PHONE_NUMBER);
                }
            });
        }

    }

    /**
     * Sets the state before drawing, so the click handlers see the new step at once. In
     * ENTER_PHONE the button is enabled only for a non-empty number. The two busy states share one
     * look and keep the previous button label.
     */
    public void updateUI(SmsState state) {
        mCurrentSmsState = state;
        switch (state) {
            case ENTER_PHONE:
                mSmsStateImage.setImageResource(R.drawable.enter_phone);
                mSmsInfo.setText(mPhoneNumberFieldData.getTitle());
                mSmsActionButton.setEnabled(!TextUtils.isEmpty(mPhoneNumberField.getText().toString()));
                mSmsActionButton.setText(mSendSmsButtonData.getName());
                break;
            case WAITING_FOR_CUSTOMER:
                mSmsStateImage.setImageResource(R.drawable.enter_card_data);
                mSmsInfo.setText(mScreenData.getSuppInfo(SUPP_TEXT_SENT, String.class));
                mSmsActionButton.setEnabled(true);
                mSmsActionButton.setText(mCheckStatusButtonData.getName());
                break;
            case CHECKING_STATUS:
            case SENDING_SMS:
                mSmsStateImage.setImageResource(R.drawable.check_status);
                mSmsInfo.setText(R.string.waiting_customer);
                mSmsActionButton.setEnabled(false);
                break;
        }
    }

    /**
     * The request event carries its own response handler, so the reply comes back to this
     * fragment's inner class.
     */
    private void sendCancelCheckoutRequest(Directive directive) {
        CancelCheckoutResponseHandler responseHandler = new CancelCheckoutResponseHandler();
        SendCancelCheckoutRequest request = new SendCancelCheckoutRequest(directive, responseHandler);
        CoreState.getBus().post(request);
    }

    private void sendGetTransactionStatusRequestEvent(Directive directive) {
        GetTransactionStatusResponseHandler handler = new GetTransactionStatusResponseHandler();
        SendGetTransactionStatusRequest request = new SendGetTransactionStatusRequest(directive, handler);
        CoreState.getBus().post(request);
    }

    private void handleCheckStatusClick(Directive directive) {
        // Moves to CHECKING_STATUS first, which disables the button so a second poll cannot start
        // before the reply.
        updateUI(SmsState.CHECKING_STATUS);
        sendGetTransactionStatusRequestEvent(directive);
        trackEvent("check_status");
    }

    /**
     * A number that passes validation is sent at once. Otherwise a confirmation dialog shows the
     * number and the local country, and the checkout is sent only when the dialog calls the
     * listener.
     */
    private void handleSendSmsClick(final Directive directive) {
        String number = mPhoneNumberField.getText().toString();
        if (PhoneNumberValidator.isPhoneValid(number, mPhoneSpecData, mUserModel.getBusinessCountryCode())) {
            makeCheckoutRequest(directive);
        } else {
            String localCountry = mPhoneSpecData.getLocalCountry().getCountryCode();
            Utils.showPhoneNumberConfimationDialog(getActivity(), number, localCountry, mUserModel.getLocalisedBusinessCountryName(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            makeCheckoutRequest(directive);
                        }
                    });
        }
    }

    private Params gatherInput(Directive directive) {
        Params params = new Params();

        // Normalises with the same PhoneSpec and business country code used for validation. The
        // normalised number is added before the directive's own params are merged in.
        String phone = PhoneNumberValidator.normalisePhoneNumber(
                mPhoneNumberField.getText().toString(),
                mPhoneSpecData, mUserModel.getBusinessCountryCode());
        params.put(Params.Key.CUSTOMER_MOBILE_PHONE, phone);

        params.put(directive.getParams());

        return params;
    }

    private void makeCheckoutRequest(Directive directive) {
        // Switching to SENDING_SMS before posting disables the button and makes the editor
        // listener ignore input, so the same number is not sent twice.
        updateUI(SmsState.SENDING_SMS);
        Params params = gatherInput(directive);

        SendCheckoutRequestEvent request = new SendCheckoutRequestEvent(directive, new CheckoutResponseHandler(), params);
        CoreState.getBus().post(request);

        // The order keeps the raw field text, not the normalised number sent in the request.
        OrderModel.Instance().setCustomerPhone(mPhoneNumberField.getText().toString());

        trackEvent("send_sms");
    }

    private void setUpEditTextState() {
        String name = mSendSmsButtonData.getName();

        // The keyboard's GO key carries the same label as the send button.
        mPhoneNumberField.setImeActionLabel(name, EditorInfo.IME_ACTION_GO);
        mPhoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Fires on GO with non-empty text, or on a hardware Enter key-up, but not while a
                // send or status request is pending. Checking only ACTION_UP means one press sends
                // once. The Enter path does not check for empty text.
                if (mCurrentSmsState != SmsState.SENDING_SMS && mCurrentSmsState != SmsState.CHECKING_STATUS
                        && ((mPhoneNumberField.getText().toString().length() > 0 && actionId == EditorInfo.IME_ACTION_GO) ||
                        (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP))) {
                    Utils.hideKeyboard(getActivity());
                    handleSendSmsClick(mSendSmsButtonData.getDirective());
                    return true;
                }
                return false;
            }

        });

        // The watcher gets the action button together with the same spec and country code that
        // handleSendSmsClick validates against.
        mPhoneNumberField.addTextChangedListener(new ValidPhoneWatcher(getActivity(),
                mPhoneNumberField,
                mSmsActionButton,
                mPhoneSpecData,
                mUserModel.getBusinessCountryCode()));
    }

    /**
     * Prefixes the action name; for example "send_sms" is tracked as "mobile_payment_send_sms".
     */
    private void trackEvent(String action) {
        mTracker.checkoutEvent("mobile_payment_" + action);
    }

    private void handleAsError() {
        // Any failed reply returns the screen to WAITING_FOR_CUSTOMER, which re-enables the button
        // as a check-status button so the merchant can retry.
        updateUI(SmsState.WAITING_FOR_CUSTOMER);
    }

    /**
     * Handles the reply to the initial send; success moves on to the confirm and lock-field steps.
     */
    private class CheckoutResponseHandler extends RpcEventProgressHelper.ResponseHandler {

        @Override
        public void onSuccess(rpcEvent result) {
            handleCheckoutResponse((rpcEventCheckout) result);
        }

        @Override
        public void onError(rpcEvent result) {
            handleAsError();
        }
    }

    /**
     * Success needs no action, because handleCheckoutResponse has already updated the screen.
     */
    private class ConfirmCheckoutResponseHandler extends RpcEventProgressHelper.ResponseHandler {
        @Override
        public void onSuccess(rpcEvent result) {
        }

        @Override
        public void onError(rpcEvent result) {
            handleAsError();
        }
    }

    private class GetTransactionStatusResponseHandler extends RpcEventProgressHelper.ResponseHandler {
        @Override
        public void onSuccess(rpcEvent result) {
            handleTransactionStatusResponse((rpcEventGetTransactionStatus) result);
        }

        @Override
        public void onError(rpcEvent result) {
            handleAsError();
        }
    }

    /**
     * Shows a processing dialog while the cancel runs. Because it calls getActivity, it must be
     * built while the fragment is attached.
     */
    private class CancelCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {
        private CancelCheckoutResponseHandler() {
            super(ProgressDialogHelper.getProcessingDialog(getActivity()));
        }

        @Override
        public void onSuccess(rpcEvent result) {
            rpcEventCancelCheckout response = (rpcEventCancelCheckout) result;
            TransactionHelper.storeTransactionIdsForOrder(response);
            TransactionHelper.storeTransactionInfo(response);
            // A successful cancel completes the transaction as CANCELLED_IN_APP and passes along
            // the raw result string.
            CompleteTransactionEvent completeTransactionEvent = new CompleteTransactionEvent(response.getCheckoutTransactionId(),
                    TransactionStatus.CANCELLED_IN_APP, result.getResultString());
            CoreState.getBus().post(completeTransactionEvent);
        }

        @Override
        public void onError(rpcEvent result) {
            handleAsError();
        }
    }

    private void handleCheckoutResponse(rpcEventCheckout result) {
        // Stores the order's transaction ids, then posts a confirm request with the integer id and
        // the returned status.
        TransactionHelper.storeTransactionIdsForOrder(result);

        int txId = result.getCheckoutTransactionIdAsInt();
        TransactionStatus status = result.getTransactionStatus();

        ConfirmCheckoutRequestEvent request = new ConfirmCheckoutRequestEvent(txId, status, new ConfirmCheckoutResponseHandler());
        CoreState.getBus().post(request);

        // A status that is already final is completed straight away, without waiting for a status
        // poll.
        if (!TransactionStatus.isTransactionPending(result.getTransactionStatus())) {
            CompleteTransactionEvent completeTransactionEvent = new CompleteTransactionEvent(result.getCheckoutTransactionId(),
                    status);
            CoreState.getBus().post(completeTransactionEvent);
        }
        // The number field is locked and greyed in every case, so the sent number cannot be edited
        // while the customer responds.
        mPhoneNumberField.setEnabled(false);
        mPhoneNumberField.setTextColor(getResources().getColor(R.color.sumup_light_grey));
        updateUI(SmsState.WAITING_FOR_CUSTOMER);
    }

    private void handleTransactionStatusResponse(rpcEventGetTransactionStatus result) {
        // An error reply is read as CUSTOMER_ENTRY_PENDING instead of the reply's own status.
        TransactionStatus status = result.isError() ? TransactionStatus.CUSTOMER_ENTRY_PENDING : result.getTransactionStatus();

        // For a final status, stores the transaction info and posts completion with the reply's
        // JSON. The view still returns to waiting afterwards.
        if (!TransactionStatus.isTransactionPending(status)) {
            TransactionHelper.storeTransactionInfo((rpcEventTransactionInfo) (rpcEvent) result);
            String contentJson = result.getResultString();
            CompleteTransactionEvent completeTransactionEvent = new CompleteTransactionEvent(result.getCheckoutTransactionId(), status, contentJson);
            CoreState.getBus().post(completeTransactionEvent);
        }
        updateUI(SmsState.WAITING_FOR_CUSTOMER);
    }

    @Override
    public boolean handleOnBackPressed() {
        Utils.hideKeyboard(getActivity());
        // On the entry step the press is not consumed here. On later steps it is consumed, and a
        // confirmation dialog offers to cancel with the cancel button's directive.
        if (mCurrentSmsState == SmsState.ENTER_PHONE) {
            return false;
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendCancelCheckoutRequest(mCancelButtonData.getDirective());
                }
            };
            showConfirmCancelPayment(listener, null);
            return true;
        }
    }

    @Override
    public String getTitle() {
        // Returns null while mScreenData has not yet been set.
        return mScreenData != null ? mScreenData.getTitle() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_PHONE_NUMBER) {
            // Reads the NUMBER column of the first row of the picked contact and puts it in the
            // field. The cursor is closed whenever the query returns one.
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                Uri contactUri = data.getData();
                Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        mPhoneNumberField.setText(phone, TextView.BufferType.EDITABLE);
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Steps of the SMS flow. ENTER_PHONE is the only state where back is not consumed and the send
     * button is active.
     */
    public enum SmsState {
        ENTER_PHONE,
        WAITING_FOR_CUSTOMER,
        CHECKING_STATUS,
        SENDING_SMS
    }
}
