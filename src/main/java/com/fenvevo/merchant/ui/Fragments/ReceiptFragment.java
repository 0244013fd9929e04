/*
 * Shows the receipt step for a transaction and lets the user send a receipt to an email address or
 * phone number, skip it, or print it. A resend for a past transaction is the case when the host is
 * ResendReceiptActivity. The screen starts from a fixed XML layout, which optional server-provided
 * Screen data can override: title, hints, button labels, phone validation rules and the send
 * directive. Email and phone text watchers keep the send button's enabled state up to date.
 * Sending posts a SendRequestReceiptEvent on the bus, and its response handler ends the flow.
 * Printing is started from the options menu through ReceiptPrintService, whose result events reach
 * the fragment over the bus only between onResume and onPause.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventRequestReceipt;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.SendRequestReceiptEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.print.ReceiptPrintService;
import com.fenvevo.merchant.print.event.ReceiptImageDownloadFailedEvent;
import com.fenvevo.merchant.print.event.ReceiptPrintingFailedEvent;
import com.fenvevo.merchant.print.event.ReceiptPrintingSucceededEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.Section;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.ResendReceiptActivity;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.merchant.validators.PhoneNumberValidator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import icepick.Icepick;
import icepick.State;

import java.util.Map;

import javax.inject.Inject;

public class ReceiptFragment extends CheckoutFragment {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to know
     * which field the picked contact fills.
     */
    private static final int REQUEST_CODE_PICK_PHONE_NUMBER = 2;
    private static final int REQUEST_CODE_PICK_EMAIL = 1;
    @Inject ImageLoader mImageLoader;

    /**
     * When mScreenData is null, the built-in layout and default titles are used unchanged.
     */
    @State Screen mScreenData;
    @State String mTransactionCode;

    @Inject UserModel mUserModel;
    @Inject EventTracker mTracker;

    /**
     * True while a print started from this screen is running; onDestroy keeps the print cache
     * while it is set.
     */
    private boolean mIsPrinting;

    public static ReceiptFragment newInstance(String transactionCode) {
        return newInstance(transactionCode, null);
    }

    /**
     * Both values are stored as arguments through ReceiptFragmentBuilder and read back into the
     * fields by injectArguments in onCreate.
     */
    public static ReceiptFragment newInstance(String transactionCode, Screen screenData) {
        return new ReceiptFragmentBuilder(transactionCode).screenData(screenData).build();
    }

    public ReceiptFragment() {
        // Asks CoreState to inject the @Inject fields as soon as the fragment is built, ahead of
        // any lifecycle callback.
        CoreState.Instance().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // note: this call to Icepick must be before accessing any @State annotated fields AND
        // before the injectArguments(...) call
        Icepick.restoreInstanceState(this, savedInstanceState);

        ReceiptFragmentBuilder.injectArguments(this);
        setHasOptionsMenu(true);
        // Pans the window rather than resizing it when the keyboard opens, and keeps the keyboard
        // hidden when the screen first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Receipt URLs come only from screen data; without it they stay null, and the print item
        // is then hidden unless the transaction is historic.
        if (mScreenData != null) {
            mTransactionReceiptUrls = mScreenData.getSuppInfo("receipt_urls", Map.class);
        }
        // Starts as true so that a phone number alone can enable the send button before the email
        // watcher has ever fired (see setSendButtonState).
        mIsEmptyEmail = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // note: this call to Icepick must be after all fields in need of saving have been placed
        // in the outState bundle
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_receipt, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This must come first: it finds the views and sets default listeners that
        // populateUiFromScreenData overrides. It also attaches the text watchers before the fields
        // are prefilled below, so prefilled text already updates the send button.
        setUpDefaultUiState();

        if (mScreenData == null) {
            getActivity().setTitle(isHistoricTransaction() ? R.string.fragment_resend_receipt : R.string.fragment_send_receipt);
        } else {
            // Also sets mPhoneSpec, so the prefilled phone number below is coloured and checked
            // against the server's phone rules.
            populateUiFromScreenData();
        }

        // We only want to populate the text fields if they are not already populated
        UserModel.APIInformation info = mUserModel.APIInformation();
        if (info.isApiInformationPopulated()) {
            mPhone.setText(info.getReceiptPhoneNumber());
            mEmail.setText(info.getReceiptEmailAddress());
        } else {
            // Only on a fresh start, so after recreation the order's phone is not written over the
            // field again.
            if (savedInstanceState == null) {
                String phoneNumber = OrderModel.Instance().getCustomerPhone();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    mPhone.setText(phoneNumber);
                }
            }
        }
    }

    @Override
    protected boolean shouldShowTotalBar() {
        return false;
    }

    private void setUpDefaultUiState() {
        // Runs from onActivityCreated, after onCreateView, so getView() returns the inflated
        // fragment_receipt layout.
        final View fragmentRoot = getView();

        mReceiptInputSection = fragmentRoot.findViewById(R.id.receipt_input_layout);
        mSectionTitle = (TextView) fragmentRoot.findViewById(R.id.receipt_title);
        mImageView = (ImageView) fragmentRoot.findViewById(R.id.top_image);
        mEmailSection = fragmentRoot.findViewById(R.id.receipt_email_layout);
        mEmail = (EditText) fragmentRoot.findViewById(R.id.receipt_email);
        mEmail.addTextChangedListener(new EmailWatcher());
        mPhoneSection = fragmentRoot.findViewById(R.id.receipt_phone_layout);
        mPhone = (EditText) fragmentRoot.findViewById(R.id.receipt_phone);
        mPhone.addTextChangedListener(new PhoneWatcher());
        mSendButton = (Button) fragmentRoot.findViewById(R.id.receipt_btn_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default send path with a fixed request-receipt directive; a server-provided
                // button directive replaces this listener in populateUiFromScreenData.
                handleSendReceipt(Directive.createForApiCall(Directive.Api.TRIANGLE, Directive.Method.REQUEST_RECEIPT));
            }
        });

        // Stays disabled until a text watcher finds something submittable.
        mSendButton.setEnabled(false);

        mSkipButton = (Button) fragmentRoot.findViewById(R.id.receipt_btn_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The affiliate reply goes out only when API information is populated, but the
                // order data is always cleaned and the screen finished.
                if (mUserModel.APIInformation().isApiInformationPopulated()) {
                    sendAffiliateResponseSuccessWithoutReceipt();
                }
                cleanOrderTransactionDataAndFinish();
                mTracker.receiptScreenEvent("skip_receipt");
            }
        });

        // A resend from history shows its own image and labels the skip button as cancel; screen
        // data may still relabel it later.
        if (isHistoricTransaction()) {
            mImageView.setImageResource(R.drawable.receipt_resend);
            mSkipButton.setText(R.string.receipt_btn_cancel);
        }

        // Captured before any watcher can recolour the phone text, so PhoneWatcher can restore it
        // once the number becomes valid.
        mDefaultEditTextColour = mPhone.getCurrentTextColor();

        if (!OSUtils.isContactPickerAvailable(getActivity())) {
            fragmentRoot.findViewById(R.id.pick_phone_contact).setVisibility(View.GONE);
            fragmentRoot.findViewById(R.id.pick_email_contact).setVisibility(View.GONE);
        } else {
            fragmentRoot.findViewById(R.id.pick_phone_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTracker.receiptScreenEvent("pick_phone_contact");
                    // Lets the user pick one phone entry; the returned URI is read in
                    // onActivityResult under REQUEST_CODE_PICK_PHONE_NUMBER.
                    Intent pickContactsIntent = new Intent(Intent.ACTION_PICK);
                    pickContactsIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(pickContactsIntent ,REQUEST_CODE_PICK_PHONE_NUMBER);
                }
            });

            fragmentRoot.findViewById(R.id.pick_email_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTracker.receiptScreenEvent("pick_email_contact");
                    Intent pickContactsIntent = new Intent(Intent.ACTION_PICK);
                    pickContactsIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    startActivityForResult(pickContactsIntent, REQUEST_CODE_PICK_EMAIL);
                }
            });
        }
    }

    private void setUpReceiptPrinting() {
        // The print item shows only when all three checks hold. First, printing is enabled and not
        // marked unavailable for the user. Second, there is something to print: historic
        // transactions print by code, others need URLs. Third, the print service has printing on
        // and a printer selected.
        boolean receiptPrintingAvailable = CoreState.isPrintingEnabled() && !mUserModel.isPrintingUnavailable();
        boolean receiptUrlsExist = isHistoricTransaction() || mTransactionReceiptUrls != null;
        boolean printServiceActive = ReceiptPrintService.isPrintingEnabled() && ReceiptPrintService.isPrinterSelected();

        if (receiptPrintingAvailable && receiptUrlsExist && printServiceActive) {
            mPrinterItem.setVisible(true);

            // Auto-printing never applies to historic resends; it prints the configured number of
            // copies at once and marks printing in progress until a result event arrives.
            if (ReceiptPrintService.isAutoPrintingEnabled() && !isHistoricTransaction()) {
                int convertedReceiptPrintCount = ReceiptPrintService.getReceiptPrintCount();
                String.format("Auto-printing %d receipts...", convertedReceiptPrintCount);
                setPrintingInProgress(true);
                ReceiptPrintService.printReceiptForUrls(getActivity(), mTransactionReceiptUrls, convertedReceiptPrintCount);
                mTracker.receiptScreenEvent("print_receipt", "automatic");
            } else {
                // Without auto-printing, the receipt image is cached in advance: by transaction
                // code for history, by URLs otherwise.
                if (isHistoricTransaction()) {
                    ReceiptPrintService.cacheReceiptImageForTransactionCode(getActivity(), mTransactionCode);
                } else {
                    ReceiptPrintService.cacheReceiptImageForUrls(getActivity(), mTransactionReceiptUrls);
                }
            }
        } else {
            mPrinterItem.setVisible(false);
        }
    }

    private void populateUiFromScreenData() {
        getActivity().setTitle(mScreenData.getTitle());

        setUpImageView(mScreenData, mImageLoader, mImageView, "successful");

        final Section section = mScreenData.getSection("receipt_input_section");
        // With no input section the user can only skip, so the send button is hidden along with
        // the fields.
        if (section == null) {
            mReceiptInputSection.setVisibility(View.GONE);
            mSendButton.setVisibility(View.GONE);
        } else {
            final String sectionTitle = getSectionTitle(section);
            // Keeps the layout's default title when neither the section nor the supplementary info
            // supplies one.
            if (!TextUtils.isEmpty(sectionTitle)) {
                mSectionTitle.setText(sectionTitle);
            }

            // A field missing from the section hides its layout, and a hidden phone layout also
            // keeps the phone out of the request in sendReceiptRequest.
            setUpInputField(section.getField("email"), mEmailSection, mEmail);
            setUpInputField(section.getField("phone"), mPhoneSection, mPhone);
            getPhoneSpec(section.getField("phone"));

            final ButtonData sendButtonData = mScreenData.getButton("send_success_receipt_button");
            // The server button replaces the default listener, so sending then uses the server's
            // directive instead of the fixed request-receipt call.
            if (sendButtonData != null) {
                mSendButton.setText(sendButtonData.getName());
                mSendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleSendReceipt(sendButtonData.getDirective());
                    }
                });
            }

            final ButtonData skipButtonData = mScreenData.getButton("skip_receipt_button");
            // Only the skip label comes from the server; its click behaviour stays as set in
            // setUpDefaultUiState.
            if (skipButtonData != null) {
                mSkipButton.setText(skipButtonData.getName());
            }
        }
    }

    private void getPhoneSpec(Field fieldData) {
        // Leaves mPhoneSpec null when the field or its validation is missing, so the country falls
        // back to the business country code.
        if (fieldData == null || fieldData.getValidation() == null) {
            return;
        }
        mPhoneSpec = fieldData.getValidation().getPhoneSpec();
    }

    private String getSectionTitle(Section inputSection) {
        // Falls back to the supplementary info "message_text_2" when the section title is null or
        // empty; that fallback may itself be null.
        return !TextUtils.isEmpty(inputSection.getTitle()) ? inputSection.getTitle()
                : mScreenData.getSuppInfo("message_text_2", String.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so print result events posted while paused do not reach
        // this fragment.
        CoreState.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        CoreState.getBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The print cache is kept if a print is still running when the fragment is destroyed.
        if (!mIsPrinting) {
            ReceiptPrintService.clearCache();
        }
    }

    private void handleSendReceipt(final Directive directive) {
        String phoneNumber = mPhone.getText().toString();
        // An empty phone with a valid email sends at once, and so does a phone valid for the
        // current spec and country. Anything else asks the user to confirm the number and sends
        // only on confirmation. For example, a phone of "12" that fails validation opens the
        // dialog with the business country's name.
        if (phoneNumber.isEmpty() && mCanSubmitEmail) {
            sendReceiptRequest(directive);
        } else if (PhoneNumberValidator.isPhoneValid(phoneNumber, mPhoneSpec, getCountryCode())) {
            sendReceiptRequest(directive);
        } else {
            String countryCode = getCountryCode();
            Utils.showPhoneNumberConfimationDialog(getActivity(), phoneNumber, countryCode, mUserModel.getLocalisedBusinessCountryName(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendReceiptRequest(directive);
                }
            });
        }
    }

    private String getCountryCode() {
        // Country used for phone validation and normalisation: the server spec's local country
        // when present, otherwise the business country.
        return mPhoneSpec != null ? mPhoneSpec.getLocalCountry().getCountryCode() : mUserModel.getBusinessCountryCode();
    }

    private void sendReceiptRequest(final Directive directive) {
        mTracker.receiptScreenEvent("send_receipt");
        Params mRequestParams = new Params();
        mRequestParams.put(Params.Key.TRANSACTION_CODE, mTransactionCode);
        // The email is always included, as an empty string when the field is empty.
        mRequestParams.put(Params.Key.CUSTOMER_EMAIL_ADDRESS,
                mEmail.getText().toString());
        // The phone is added only when its layout is visible, normalised with the same spec and
        // country used to validate it.
        if (mPhoneSection.getVisibility() == View.VISIBLE) {
            mRequestParams.put(Params.Key.CUSTOMER_MOBILE_PHONE,
                    PhoneNumberValidator.normalisePhoneNumber(mPhone.getText().toString(), mPhoneSpec, getCountryCode()));
        }

        // Whichever bus subscriber handles SendRequestReceiptEvent carries out the request; the
        // outcome comes back through ReceiptRequestResponseHandler.
        CoreState.getBus().post(new SendRequestReceiptEvent(directive,
                new ReceiptRequestResponseHandler(), mRequestParams));
    }

    private void setRequestInProgress(boolean flag) {
        // True locks the send button and both inputs; false unlocks them.
        mSendButton.setEnabled(!flag);
        mPhone.setEnabled(!flag);
        mEmail.setEnabled(!flag);
    }

    private class ReceiptRequestResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventRequestReceipt> {
        public ReceiptRequestResponseHandler() {
            // The base handler receives a processing dialog built for this fragment's activity.
            super(ProgressDialogHelper.getProcessingDialog(getActivity()));
        }

        @Override
        public void onError(rpcEvent error) {
            // On failure the inputs are unlocked so the user can edit and send again, while an
            // API-driven flow still gets a success-without-receipt reply.
            Utils.showMessage(getActivity(), getString(R.string.receipt_request_failed));
            setRequestInProgress(false);

            if (mUserModel.APIInformation().isApiInformationPopulated()) {
                sendAffiliateResponseSuccessWithoutReceipt();
            }
        }

        @Override
        public void onSuccess(rpcEventRequestReceipt response) {
            // On success, an API-driven flow is told a receipt was sent before the order data is
            // cleaned and the screen finished.
            if (mUserModel.APIInformation().isApiInformationPopulated()) {
                sendAffiliateResponseSuccessWithReceipt();
            }

            cleanOrderTransactionDataAndFinish();
        }
    }

    @Subscribe
    public void onReceiptImageDownloadFailed(ReceiptImageDownloadFailedEvent receiptImageDownloadFailedEvent) {
        Crouton.showText(getActivity(), R.string.L10N_Print_Failed_ImageUnavailable, Style.ALERT);
        // Each print outcome event clears the printing flag and re-enables the print item;
        // failures also show an alert.
        setPrintingInProgress(false);
    }

    @Subscribe
    public void onReceiptPrintingFailed(ReceiptPrintingFailedEvent e) {
        Crouton.showText(getActivity(), e.getReason().getMessageId(), Style.ALERT);
        setPrintingInProgress(false);
    }

    @Subscribe
    public void onReceiptPrintingSucceeded(ReceiptPrintingSucceededEvent receiptPrintingSucceededEvent) {
        setPrintingInProgress(false);
    }

    private boolean isHistoricTransaction() {
        // A resend for a past transaction is recognised only by the type of the hosting activity.
        return getActivity() instanceof ResendReceiptActivity;
    }

    private void setPrintingInProgress(boolean flag) {
        // Disabling the menu item while printing stops a second print from starting before the
        // first reports back.
        mIsPrinting = flag;
        mPrinterItem.setEnabled(!flag);
    }

    private static void setUpInputField(Field fieldData, View fieldLayout, TextView fieldText) {
        // A missing field hides its layout; a present field only sets the hint text.
        if (fieldData == null) {
            fieldLayout.setVisibility(View.GONE);
        } else {
            fieldText.setHint(fieldData.getPlaceholderText());
        }
    }

    private void setSendButtonState() {
        // Sendable when the email is valid, or when a phone is entered and the email is empty. For
        // example, phone "0123" with email "abc" gives false, because the email is non-empty and
        // invalid. Phone validity is not needed here; handleSendReceipt checks it.
        boolean canSubmit = (mCanSubmitPhoneNumber && (mIsEmptyEmail || mCanSubmitEmail)) || mCanSubmitEmail;
        mSendButton.setEnabled(canSubmit);
    }

    @Override
    public boolean handleOnBackPressed() {
        // Unlike skip, back uses isAffiliateTransaction to decide on the affiliate reply; it then
        // always finishes and consumes the back press.
        if (mUserModel.isAffiliateTransaction()) {
            sendAffiliateResponseSuccessWithoutReceipt();
        }
        cleanOrderTransactionDataAndFinish();

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_printer, menu);
        // mPrinterItem exists only from this point, which is why printing setup runs from the menu
        // callback rather than onActivityCreated.
        mPrinterItem = menu.findItem(R.id.printer);

        setUpReceiptPrinting();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == R.id.printer) {
            // A manual print prints by transaction code for history and by receipt URLs otherwise;
            // old alerts are cleared first.
            setPrintingInProgress(true);
            Crouton.clearCroutonsForActivity(getActivity());

            if (isHistoricTransaction()) {
                ReceiptPrintService.printReceiptForTransactionCode(getActivity(), mTransactionCode);
                mTracker.receiptScreenEvent("print_receipt", "historic");

            } else {
                ReceiptPrintService.printReceiptForUrls(getActivity(), mTransactionReceiptUrls);
                mTracker.receiptScreenEvent("print_receipt", "manual");
            }

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public String getTitle() {
        // Null without screen data.
        return mScreenData != null ? mScreenData.getTitle() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        switch (requestCode) {
            case REQUEST_CODE_PICK_EMAIL:
                // The field stays unchanged if the pick was cancelled, returned no data or gave an
                // empty cursor; any returned cursor is closed.
                if (resultCode == Activity.RESULT_OK && returnIntent.getData() != null) {
                    Uri contPickerUri = returnIntent.getData();
                    Cursor cursor = getActivity().getContentResolver().query(contPickerUri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String result = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        mEmail.setText(result, TextView.BufferType.EDITABLE);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return;
            case REQUEST_CODE_PICK_PHONE_NUMBER:
                if (resultCode == Activity.RESULT_OK && returnIntent.getData() != null) {
                    Uri contPickerUri = returnIntent.getData();
                    Cursor cursor = getActivity().getContentResolver().query(contPickerUri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String result = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        mPhone.setText(result, TextView.BufferType.EDITABLE);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return;
        }
    }

    private class EmailWatcher extends Utils.AfterTextChangedOnlyTextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Tracks both emptiness and validity, because setSendButtonState treats an empty email
            // differently from an invalid one.
            mIsEmptyEmail = s.toString().isEmpty();
            mCanSubmitEmail = Utils.isEmailValid(s.toString());
            setSendButtonState();
        }
    }

    /**
     * If the phone number is not valid the text takes the error colour.
     */
    private class PhoneWatcher extends Utils.AfterTextChangedOnlyTextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Colour only signals validity: a non-empty but invalid number still counts as
            // submittable, and handleSendReceipt asks for confirmation instead.
            int colour = PhoneNumberValidator.isPhoneValid(s.toString(), mPhoneSpec, getCountryCode()) ? mDefaultEditTextColour : getResources().getColor(R.color.sumup_error);
            mPhone.setTextColor(colour);

            mCanSubmitPhoneNumber = s.length() > 0;

            setSendButtonState();

        }
    }

    /**
     * Set by EmailWatcher when Utils.isEmailValid accepts the email text.
     */
    private boolean mCanSubmitEmail;
    /**
     * True whenever the phone field is non-empty, whether the number is valid or not.
     */
    private boolean mCanSubmitPhoneNumber;
    private boolean mIsEmptyEmail;
    private int mDefaultEditTextColour;

    private View mReceiptInputSection;
    private ImageView mImageView;
    private View mEmailSection;
    private View mPhoneSection;

    private TextView mSectionTitle;
    private Button mSendButton;
    private Button mSkipButton;
    private EditText mEmail;
    private EditText mPhone;
    /**
     * Null unless screen data supplies phone validation.
     */
    private PhoneSpec mPhoneSpec;
    /**
     * Receipt URLs read from screen data in onCreate; null when there is none.
     */
    private Map<String, String> mTransactionReceiptUrls;
    
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private MenuItem mPrinterItem;
}
