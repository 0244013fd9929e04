/*
 * Provides the amount-entry screen used for plain terminal charges, manual item entry, delivery
 * and pickup entry, and cash checkout, and chooses its behaviour from mTerminalMode. That mode
 * comes from saved state or the fragment arguments, and it is forced to CASH_CHECKOUT when the
 * part_of_checkout argument is set. onCreateView builds the views and a custom numeric keypad that
 * feeds digits into mMoneyView; in cash checkout each change recomputes the cash required or the
 * change due, and it may open the cash drawer. Description EditTexts built from UserModel's fields
 * are kept in mValidatedDescriptionFields. The first of these can also receive barcode scans from
 * a child BarcodeFragment, and mInputMode swaps the lower area between the keypad and the scanner.
 * The charge button checks the amount, the cash and the validators, then sends the amount, VAT id
 * and joined description to the OnEnterListener.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.VatsModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.BarcodeHelper;
import com.fenvevo.merchant.print.ReceiptPrintService;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Interfaces.BarcodeScanner;
import com.fenvevo.merchant.ui.Views.ButtonSegment;
import com.fenvevo.merchant.ui.Views.SegmentedButton;
import com.fenvevo.merchant.ui.Views.TerminalKeyboardView;
import com.fenvevo.merchant.ui.Views.TerminalMoneyTextView;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.merchant.util.ViewUtils;
import com.fenvevo.merchant.validators.FieldValidator;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class TerminalFragment extends CheckoutFragment {

    /**
     * These are filled by CoreState's inject call in onCreate and are null before it, so nothing
     * that uses them may run earlier.
     */
    @Inject ReaderLibManager mReaderLibManager;

    @Inject UserModel mUserModel;

    @Inject EventTracker mTracker;

    private TerminalMoneyTextView mMoneyView;

    private LinearLayout mMoneyTotalLabel;

    private TextView mMoneyTotalView;

    private RelativeLayout mMoneyRequiredLabel;

    private TextView mMoneyRequiredView;

    private TextView mMoneyRequiredNote;

    private TextView mReceivedNote;

    private SegmentedButton mVatSelector;

    /**
     * A value of 0 means no VAT choice yet. onResume replaces 0, or an id that VatsModel no longer
     * knows, with the default that addVatRatesToUI returns.
     */
    private int mSelectedVatId;

    /**
     * Holds one entry per description EditText, in display order. Index 0 is the field that
     * receives barcode scans and whose left icon toggles scanning. setUpDescriptionFields clears
     * and rebuilds the list on each onCreateView.
     */
    private List<ValidatingDescriptionField> mValidatedDescriptionFields = new ArrayList<>();

    private LinearLayout mPaymentInput;

    private FrameLayout mBarcodeInput;

    /**
     * Icepick restores this in onCreate. TerminalFragmentBuilder.injectArguments and the
     * part_of_checkout check run after that restore.
     */
    @State
    TerminalMode mTerminalMode;

    private OnEnterListener mListener;

    /**
     * This is computed in updateUIForCashScreen and gates whether reaching the total opens the
     * cash drawer.
     */
    private boolean mCashDrawerEnabled;

    /**
     * True once the cash received covers the rounded order total; while it is false in cash
     * checkout, the charge button only shakes.
     */
    private boolean mHaveEnoughCash;

    /**
     * A latch that makes the drawer open once each time the received amount rises to the total; it
     * is cleared when the amount drops below the total again.
     */
    private boolean mHaveOpenedDrawer;

    /**
     * The barcode most recently written into the first description, so that the next scan can
     * replace it there instead of appending.
     */
    private String mLastScanResult;

    private BarcodeFragment mBarcodeFragment;

    /**
     * This starts as KEYBOARD. It is BARCODE only between startScanningForBarcode and
     * stopScanningForBarcode.
     */
    private InputMode mInputMode = InputMode.KEYBOARD;

    private boolean mWakePinPlusSent = false;

    /**
     * Joins the texts of several description fields into one string; fillWithExistingOrder splits
     * an item title on the same character to spread it back, so "A~B" becomes "A" and "B".
     */
    private static final String DELIMITER_DESC = "~";

    private static final int BARCODE_DHL_LENGTH = 10;  // No. of chars allowed in barcode string
    private static final int INDEX_NOT_FOUND = -1;

    /**
     * Built from BARCODE_DHL_LENGTH, so with 10 the pattern is \d{10}, ten decimal digits; it is
     * used for both typed and scanned codes.
     */
    private final Pattern BARCODE_DHL_REGEX = Pattern.compile("\\d{" + BARCODE_DHL_LENGTH + "}");

    /**
     * Converted to pixels in mLayoutListener, where it is compared with the screen height hidden
     * by the soft keyboard.
     */
    private static final int THRESHOLD_SIZE_KEYBOARD_VISIBLE = 200; // dp

    /**
     * The result of getAlertToShow; showAlert maps each value to a dialog, or to none.
     */
    private enum Alert {
        NONE,
        DUPLICATE_BARCODE,
        INVALID_BARCODE
    }

    /**
     * Chooses whether the lower area shows the payment keypad (KEYBOARD) or the scanner frame
     * (BARCODE).
     */
    private enum InputMode {

        BARCODE(1),
        KEYBOARD(2);

        private final int mId;

        InputMode(final int id) {
            mId = id;
        }

        public final int getId() {
            return mId;
        }
    }

    /**
     * TERMINAL prefills from a one-item order. MANUAL_ENTRY shows the VAT selector and labels the
     * button as adding an item. DELIVERY and PICKUP require a description and append a suffix to
     * it. CASH_CHECKOUT hides the descriptions and shows the cash balance.
     */
    public enum TerminalMode {
        TERMINAL,
        MANUAL_ENTRY,
        DELIVERY,
        PICKUP,
        CASH_CHECKOUT
    }

    /**
     * The mode goes into the fragment arguments through TerminalFragmentBuilder, and onCreate
     * reads it back from there.
     */
    public static TerminalFragment newInstanceForMode(@NonNull TerminalMode mode) {
        return new TerminalFragmentBuilder()
                .terminalMode(mode)
                .build();
    }

    /**
     * Without a listener, the charge button and the alerts' cancel buttons have no effect beyond
     * their own checks.
     */
    public void setOnEnterListener(final OnEnterListener listener) {
        mListener = listener;
    }

    public boolean hasOnEnterListener() {
        return mListener != null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before onCreateView, which reads mUserModel to build the description
        // fields.
        CoreState.Instance().inject(this);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // This runs after the Icepick restore.
        TerminalFragmentBuilder.injectArguments(this);

        // The part_of_checkout flag overrides any mode that came from the arguments or from saved
        // state.
        if (getArguments().getBoolean("part_of_checkout")) {
            mTerminalMode = TerminalMode.CASH_CHECKOUT;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.terminal, null, false);
        root.setFocusableInTouchMode(true);

        mMoneyRequiredLabel = (RelativeLayout) root.findViewById(R.id.money_required_label);
        mMoneyRequiredView = (TextView) root.findViewById(R.id.money_required);
        mMoneyRequiredNote = (TextView) root.findViewById(R.id.money_required_note);
        mMoneyTotalLabel = (LinearLayout) root.findViewById(R.id.money_total_label);
        mMoneyTotalView = (TextView) root.findViewById(R.id.money_total);
        mReceivedNote = (TextView) root.findViewById(R.id.money_received_note);
        mMoneyView = (TerminalMoneyTextView) root.findViewById(R.id.money);
        mMoneyView.setCurrency(OrderModel.Instance().getCurrency());

        mMoneyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the amount closes the scanner in barcode mode. In keyboard mode it
                // first checks the first description: the soft keyboard is hidden only when there
                // is no alert, and otherwise the alert dialog is shown.
                if (isBarcodeInputSelected()) {
                    stopScanningForBarcode();
                } else if (isKeyboardInputSelected()) {
                    EditText description = getFirstDescription();
                    if (description == null) {
                        endDescriptionInput();
                    } else {
                        Alert showAlert = getAlertToShow(description.getText().toString());

                        switch (showAlert) {
                            case NONE:
                                endDescriptionInput();
                                break;
                            default:
                                showAlert(showAlert);
                                break;
                        }
                    }
                }
            }
        });

        mPaymentInput = (LinearLayout) root.findViewById(R.id.payment_input);
        mBarcodeInput = (FrameLayout) root.findViewById(R.id.barcode_input);

        // Only MANUAL_ENTRY shows the VAT selector. On screens below xhdpi the amount's maximum
        // text size is halved to leave room, so 60px text gets a 30px cap.
        if (shouldShowTaxes() && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XHIGH) {
            mMoneyView.setMaxTextSize((int) (mMoneyView.getTextSize() / 2f));
        }

        // For TERMINAL, fillWithExistingOrder runs here before setUpDescriptionFields has filled
        // the list, so only the amount is set now; onResume's later call also fills the
        // description fields.
        updateBalance();
        setUpVatSelector(root);
        setUpKeyboardView(root);
        setUpChargeButton(root);
        setUpDescriptionFields(root, inflater);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        final View view = getView();
        if (view != null) {
            // Registered in onStart and removed in onStop, so soft-keyboard detection only runs
            // while the fragment is started.
            view.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

            // For isDhlApp() delivery and pickup the mode is KEYBOARD at this point, so
            // switchInputMode opens the scanner straight away.
            if (CoreState.Instance().isDhlApp() && (mTerminalMode == TerminalMode.DELIVERY || mTerminalMode == TerminalMode.PICKUP)) {
                switchInputMode();
            }
        }
    }

    @Override
    public void onStop() {
        final View view = getView();
        if (view != null) {
            // The removal method was renamed in API 16, and older releases only have the
            // deprecated name.
            if (Build.VERSION.SDK_INT >= 16) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            } else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
            }

            // Stops scanning while the fragment is stopped and puts the mode back to KEYBOARD.
            if (isBarcodeInputSelected()) {
                stopScanningForBarcode();
            }

            super.onStop();
        }
    }

    private void setUpDescriptionFields(final View view, final LayoutInflater inflater) {
        final ViewGroup descriptionFieldsContainer = (ViewGroup) view.findViewById(R.id.description_fields);

        // The fields are still created when the container is hidden, so getFirstDescription and
        // getDescriptionText keep working in cash checkout.
        if (isCashCheckout()) {
            descriptionFieldsContainer.setVisibility(View.GONE);
        }

        mValidatedDescriptionFields.clear();
        List<Field> descriptionFields = mUserModel.getTerminalDescriptionFields();
        // With no configured fields there is a single free-text field with a null validator, which
        // isValidDescription skips.
        if (descriptionFields.isEmpty()) {
            EditText descriptionEditText = (EditText) inflater.inflate(R.layout.terminal_description_field, null);
            bindDescriptionField(descriptionEditText);
            mValidatedDescriptionFields
                    .add(new ValidatingDescriptionField(descriptionEditText, null));
            descriptionFieldsContainer.addView(descriptionEditText);
        } else {
            for (Field descriptionField : descriptionFields) {
                EditText descriptionEditText = (EditText) inflater.inflate(R.layout.terminal_description_field, null);
                descriptionEditText.setHint(descriptionField.getPlaceholderText());
                bindDescriptionField(descriptionEditText);
                // Each configured field gets a FieldValidator for its own validation rules, and
                // the charge button runs all of them.
                FieldValidator fieldValidator = new FieldValidator(descriptionEditText, descriptionField.getValidation());
                mValidatedDescriptionFields
                        .add(new ValidatingDescriptionField(descriptionEditText, fieldValidator));
                descriptionFieldsContainer.addView(descriptionEditText);
            }
        }
        // Only the first field gets the barcode icon, and only when BarcodeFragment reports that
        // scanning is available.
        if (BarcodeFragment.isBarcodeScanningAvailable(getContext(), mUserModel)) {
            final EditText firstEditText = getFirstDescription();
            if (firstEditText != null) {
                setUpBarcodeDescriptionField(firstEditText);
            }
        }
    }

    private void setUpBarcodeDescriptionField(final EditText barcodeEditText) {
        final Drawable barcode = DrawableCompat.wrap(getResources().getDrawable(R.drawable.barcode));
        // The icon's width is set to its intrinsic height, so it is drawn square at that size.
        barcode.setBounds(0, 0, barcode.getIntrinsicHeight(), barcode.getIntrinsicHeight());
        tintDrawable(barcode, R.color.sumup_dark_grey);
        final Drawable[] drawables = barcodeEditText.getCompoundDrawables();
        // Only the left drawable is replaced; the top, right and bottom drawables are kept.
        barcodeEditText.setCompoundDrawables(barcode, drawables[1], drawables[2], drawables[3]);

        barcodeEditText.setOnTouchListener(new View.OnTouchListener() {
            // This is read after setCompoundDrawables above, so it is the barcode icon's intrinsic
            // width, and it defines the tap zone.
            final int mLeftCompoundDrawableWidth = barcodeEditText.getCompoundDrawables()[0].getIntrinsicWidth();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // If the icon is 48px wide, a touch at x=30 counts as an icon tap and one at x=60
                // goes to normal text editing.
                if ((int) motionEvent.getX() < mLeftCompoundDrawableWidth) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // The typed text is checked before the mode is toggled. Any alert keeps
                        // the current mode; otherwise the tap starts scanning from keyboard mode
                        // or stops it from barcode mode.
                        Alert showAlert = getAlertToShow(barcodeEditText.getText().toString());
                        showAlert(showAlert);

                        if (showAlert == Alert.NONE) {
                            switchInputMode();
                        }
                    }

                    // Every touch in the icon zone is consumed, including ACTION_DOWN, so the
                    // EditText does not move its cursor or take focus from an icon tap.
                    return true;
                }

                return false;
            }
        });

        // For isDhlApp() the field accepts only digits, up to BARCODE_DHL_LENGTH of them, with a
        // numeric soft keyboard.
        if (CoreState.Instance().isDhlApp()) {
            barcodeEditText.setHint(getString(R.string.manual_entry));
            barcodeEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            barcodeEditText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(BARCODE_DHL_LENGTH)
            });
            barcodeEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * The BarcodeFragment is created and added on the first switch and reused after that;
     * endDescriptionInput hides the soft keyboard while the scanner shows.
     */
    private void switchInputMode() {
        if (isKeyboardInputSelected()) {
            if (mBarcodeFragment == null) {
                setUpBarcodeFragment();
            }
            startScanningForBarcode();
            endDescriptionInput();
        } else if (isBarcodeInputSelected()) {
            stopScanningForBarcode();
        }
    }

    private void bindDescriptionField(final EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                // Focusing a description field while scanning stops the scanner. The isRemoving
                // check skips this while the fragment is being removed.
                if (!isRemoving() && hasFocus && isBarcodeInputSelected()) {
                    Log.e("Disabling barcode scanner because user is manually entering description.");
                    stopScanningForBarcode();
                }
            }
        });
    }

    /**
     * Returns NONE outside isDhlApp() and for empty text. The format is checked before duplicates,
     * so "12345" gives INVALID_BARCODE, while a ten-digit code already in the order gives
     * DUPLICATE_BARCODE.
     */
    private Alert getAlertToShow(String barcode) {
        if (!CoreState.Instance().isDhlApp()) {
            return Alert.NONE;
        }

        if (barcode.length() > 0) {
            if (!BarcodeHelper.isValidBarcode(BARCODE_DHL_REGEX, barcode)) {
                return Alert.INVALID_BARCODE;
            }

            if (BarcodeHelper.isBarcodeInOrder(barcode)) {
                return Alert.DUPLICATE_BARCODE;
            }
        }

        return Alert.NONE;
    }

    private void showAlert(Alert alert) {
        switch (alert) {
            case NONE:
                break;
            case DUPLICATE_BARCODE:
                // The argument true labels the retry button for editing, because this path comes
                // from typed text.
                showDuplicateBarcodeAlert(true);
                break;
            case INVALID_BARCODE:
                showInvalidBarcodeAlert();
                break;
            default:
                throw new IllegalStateException("Tried to handle unknown alert %s." + alert.name());
        }
    }

    /**
     * Joins each field's toString, which is its text, so fields "Box 1" and "" give "Box 1~" and
     * empty fields keep their place.
     */
    private String getDescriptionText() {
        return TextUtils.join(DELIMITER_DESC, mValidatedDescriptionFields);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This pairs with Icepick.restoreInstanceState in onCreate.
        Icepick.saveInstanceState(this, outState);
    }

    private boolean isBarcodeInputSelected() {
        return mInputMode == InputMode.BARCODE;
    }

    private boolean isKeyboardInputSelected() {
        return mInputMode == InputMode.KEYBOARD;
    }

    /**
     * mBarcodeFragment must already exist; switchInputMode creates it before calling this, and the
     * mode is set to BARCODE only here.
     */
    private void startScanningForBarcode() {
        mBarcodeInput.setVisibility(View.VISIBLE);
        mPaymentInput.setVisibility(View.GONE);
        tintDrawable(getFirstDescriptionLeftCompoundDrawable(), R.color.sumup_highlight);
        mInputMode = InputMode.BARCODE;
        mBarcodeFragment.startScanning();
    }

    /**
     * Reached only when the mode is BARCODE, which startScanningForBarcode sets after the fragment
     * exists, so mBarcodeFragment is non-null here.
     */
    private void stopScanningForBarcode() {
        mBarcodeFragment.stopScanning();
        mPaymentInput.setVisibility(View.VISIBLE);
        mBarcodeInput.setVisibility(View.GONE);
        tintDrawable(getFirstDescriptionLeftCompoundDrawable(), R.color.sumup_dark_grey);
        mInputMode = InputMode.KEYBOARD;
    }

    /**
     * Cash checkout sets up its labels and balance. TERMINAL prefills from the order.
     * MANUAL_ENTRY, DELIVERY and PICKUP start empty.
     */
    private void updateBalance() {
        if (isCashCheckout()) {
            updateUIForCashScreen();
            updateBalanceForCashCheckout();
        } else if (mTerminalMode == TerminalMode.TERMINAL) {
            fillWithExistingOrder();
        }
    }

    private boolean shouldShowTaxes() {
        return mTerminalMode == TerminalMode.MANUAL_ENTRY;
    }

    private boolean isCashCheckout() {
        return mTerminalMode == TerminalMode.CASH_CHECKOUT;
    }

    private boolean shouldRequireDescription() {
        return mTerminalMode == TerminalMode.DELIVERY || mTerminalMode == TerminalMode.PICKUP;
    }

    private void setUpVatSelector(View view) {
        mVatSelector = (SegmentedButton) view.findViewById(R.id.vat_selector);
        mVatSelector.setHighlightColour(getResources().getColor(R.color.sumup_dark_grey));
        mVatSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonSegment selected = (ButtonSegment) v;
                // The tapped segment's view id is stored as the VAT id and later passed to
                // onEnter.
                mSelectedVatId = selected.getId();
            }
        });
        boolean shouldShowTaxes = shouldShowTaxes();
        mVatSelector.setVisibility(shouldShowTaxes ? View.VISIBLE : View.GONE);
    }

    private void setUpChargeButton(View view) {
        Button chargeButton = (Button) view.findViewById(R.id.charge);
        chargeButton.setText(getChargeButtonLabel());
        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText description = getFirstDescription();

                // An empty amount, short cash or any failing validator shakes the amount view, not
                // the field. Only after that does DELIVERY or PICKUP require a non-empty first
                // description.
                if (mMoneyView.isEmpty() || (isCashCheckout() && !mHaveEnoughCash)
                        || !isValidDescription()) {
                    ViewUtils.shakeView(mMoneyView);
                } else if (shouldRequireDescription() && description != null
                        && description.getText().length() <= 0) {
                    ViewUtils.shakeView(getFirstDescription());
                } else {
                    onHandleEnter();
                }
            }
        });
    }

    /**
     * Has three cases. For isDhlApp() the scan replaces the whole text. A first scan is appended.
     * A later scan replaces the last occurrence of the previous one, so "Order 111" with last
     * "111" and scan "222" becomes "Order 222"; if the old code was deleted, the scan is appended.
     * Both append and replace change the passed Editable in place.
     */
    private Editable updateDescriptionWithScanResult(@NonNull Editable description, @Nullable final String lastScanResult, @NonNull final String scanResult) {
        final Editable result;
        if (CoreState.Instance().isDhlApp()) {
            result = Editable.Factory.getInstance().newEditable(scanResult);
        } else if (lastScanResult == null) {
            result = description.append(scanResult);
        } else {
            final int position = description.toString().lastIndexOf(lastScanResult);
            if (position == INDEX_NOT_FOUND) {
                result = description.append(scanResult);
            } else {
                result = description.replace(position, position + lastScanResult.length(), scanResult);
            }
        }
        return result;
    }

    private void setUpBarcodeFragment() {
        mBarcodeFragment = BarcodeFragment.newInstance();

        mBarcodeFragment.setListener(new BarcodeScanner.Listener() {
            @Override
            public boolean isValidResult(@NonNull String barcode) {
                // Outside isDhlApp() any code is accepted; otherwise the code must match
                // BARCODE_DHL_REGEX.
                return !CoreState.Instance().isDhlApp() || BarcodeHelper.isValidBarcode(BARCODE_DHL_REGEX, barcode);
            }

            @Override
            public void onResult(@NonNull String barcode) {
                // A code already in the order shows the scan-again variant of the dialog.
                // stopScanningForBarcode is not called, so the mode stays BARCODE and onOkClicked
                // can restart scanning.
                if (CoreState.Instance().isDhlApp() && BarcodeHelper.isBarcodeInOrder(barcode)) {
                    showDuplicateBarcodeAlert(false);
                } else {
                    EditText description = getFirstDescription();

                    if (description != null) {
                        Editable newDescription = updateDescriptionWithScanResult(description.getText(), mLastScanResult, barcode);
                        description.setText(newDescription);
                        // Remembered so that the next scan replaces this code in the description.
                        mLastScanResult = barcode;

                        stopScanningForBarcode();
                    }
                }
            }
        });

        // commitNow adds the fragment synchronously, so the startScanning call that
        // switchInputMode makes right after runs on a fragment that is already added.
        getChildFragmentManager().beginTransaction()
                .add(R.id.barcode_input, mBarcodeFragment)
                .commitNow();
    }

    /**
     * Stops at the first failing validator; fields without a validator always pass.
     */
    private boolean isValidDescription() {
        for (ValidatingDescriptionField descriptionField : mValidatedDescriptionFields) {
            if ((descriptionField.getValidator() != null) && (!descriptionField.getValidator().validate())) {
                return false;
            }
        }

        return true;
    }

    @Nullable
    private EditText getFirstDescription() {
        // setUpDescriptionFields always adds at least one field, so this is null only before the
        // first onCreateView.
        return mValidatedDescriptionFields.isEmpty() ? null : mValidatedDescriptionFields.get(0).getEditText();
    }

    @Nullable
    private Drawable getFirstDescriptionLeftCompoundDrawable() {
        final EditText firstDescription = getFirstDescription();
        // Index 0 of getCompoundDrawables is the left drawable, which holds the barcode icon when
        // scanning is available.
        return firstDescription == null ? null : firstDescription.getCompoundDrawables()[0];
    }

    private void tintDrawable(@Nullable final Drawable drawable, @ColorRes final int color) {
        if (drawable != null) {
            DrawableCompat.setTint(drawable, getResources().getColor(color));
        }
    }

    private String getChargeButtonLabel() {
        String chargeButtonLabel;

        switch (mTerminalMode) {
            case MANUAL_ENTRY:
                chargeButtonLabel = getString(R.string.sumup_add_item);
                break;
            case DELIVERY:
                chargeButtonLabel = getString(R.string.sumup_dhl_title_delivery);
                break;
            case PICKUP:
                chargeButtonLabel = getString(R.string.sumup_dhl_title_pickup);
                break;
            // TERMINAL and CASH_CHECKOUT both use the plain charge label.
            default:
                chargeButtonLabel = getString(R.string.L10N_Order_Charge);
        }
        return chargeButtonLabel;
    }

    private void setUpKeyboardView(View view) {
        TerminalKeyboardView keyboardView = (TerminalKeyboardView) view.findViewById(R.id.keyboard);
        keyboardView.setKeyboard(new Keyboard(getActivity(), R.xml.keyboard_terminal));

        keyboardView.setOnPrimaryCodeHandler(new TerminalKeyboardView.OnPrimaryCodeHandler() {

            // Translates the keypad's key codes into the characters they print, so each digit key
            // can be turned into a number.
            private final KeyCharacterMap mMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);

            @Override
            public void perform(int keyCode) {
                // Every key press hides the soft keyboard first, so the description keyboard never
                // stays over the keypad.
                endDescriptionInput();

                switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL:
                        mMoneyView.deleteDigit();
                        if (isCashCheckout()) {
                            updateBalanceForCashCheckout();
                        }
                        break;
                    case 30: // double-zero key
                        // The second zero is skipped when the first is refused, so a full amount
                        // shakes once and does not shake twice.
                        if (addDigit(0)) {
                            addDigit(0);
                        }
                        wakePinPlus();
                        break;
                    default:
                        // getNumber returns a character, so KEYCODE_7 gives '7' - '0' = 7; keys
                        // whose character is not '0' to '9' fall outside 0–9 and add nothing, but
                        // they still call wakePinPlus.
                        int n = mMap.getNumber(keyCode) - '0';
                        if (n >= 0 && n <= 9) {
                            addDigit(n);
                        }
                        wakePinPlus();
                        break;
                }
            }

            // Returns whether mMoneyView accepted the digit. A refusal shakes the view; in cash
            // checkout each accepted digit recomputes the balance.
            private boolean addDigit(int digit) {
                boolean addedDigit = mMoneyView.addDigit(digit);

                if (!addedDigit) {
                    ViewUtils.shakeView(mMoneyView);
                } else if (isCashCheckout()) {
                    updateBalanceForCashCheckout();
                }

                return addedDigit;
            }
        });
    }

    // Wakes the PIN+ device at most once until the next resume
    private void wakePinPlus() {
        // The flag stops each key press from calling cleanAndWakePinPlusDevice again; onResume
        // clears it.
        if (CoreState.isPinPlusSelected() && !mWakePinPlusSent) {
            mWakePinPlusSent = true;
            mReaderLibManager.cleanAndWakePinPlusDevice();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The soft keyboard starts hidden, and the window pans instead of resizing, so
        // mLayoutListener can measure the keyboard from the visible frame.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        endDescriptionInput();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.screen("/terminal");
        // Clearing the flag here lets the first key press or charge after each resume wake the
        // device again.
        mWakePinPlusSent = false;

        // By now the views and fields exist, so a one-item order fills both the amount and the
        // descriptions.
        fillWithExistingOrder();

        VatsModel vatsModel = mUserModel.getVatsModel();
        // addVatRatesToUI fills the selector with the rates and returns the default id.
        int defaultVatId = vatsModel.addVatRatesToUI(mVatSelector);

        // A fresh fragment holds 0, so it takes the default; a stored id such as 7 that VatsModel
        // no longer returns also falls back to the default.
        if (mSelectedVatId == 0 || vatsModel.getEntity(mSelectedVatId) == null) {
            mSelectedVatId = defaultVatId;
        }

        mVatSelector.check(mSelectedVatId);
    }

    private void onHandleEnter() {
        // With no listener, nothing happens, not even the wake call.
        if (mListener != null) {

            wakePinPlus();

            double amount = mMoneyView.getAmount();
            // The trim is applied to the joined text, so "ABC~ " becomes "ABC~"; DELIVERY and
            // PICKUP then add a space and their suffix.
            String description = getDescriptionText().trim();

            switch (mTerminalMode) {
                case DELIVERY:
                    description = String.format("%s %s", description, getString(R.string.sumup_dhl_suffix_delivery));
                    break;
                case PICKUP:
                    description = String.format("%s %s", description, getString(R.string.sumup_dhl_suffix_pickup));
                    break;
            }

            mListener.onEnter(amount, mSelectedVatId, description);
        }
    }

    private void endDescriptionInput() {
        Utils.hideKeyboard(getActivity());
    }

    /**
     * Hides each field, although the container may already be gone in cash checkout.
     */
    private void hideDescription() {
        for (ValidatingDescriptionField field : mValidatedDescriptionFields) {
            field.getEditText().setVisibility(View.GONE);
        }
    }

    private void updateUIForCashScreen() {
        // The drawer is used only when all five printing and drawer settings hold.
        mCashDrawerEnabled = CoreState.isPrintingEnabled() && !mUserModel.isPrintingUnavailable() && ReceiptPrintService.isPrintingEnabled()
                && ReceiptPrintService.isPrinterSelected() && ReceiptPrintService.isCashDrawerEnabled();

        // This also sets mHaveEnoughCash and may open the drawer. The returned text is the
        // formatted difference, and it is shown in mMoneyTotalView only when shouldShowTotalBar is
        // false.
        String totalMoneyText = updateBalanceForCashCheckout();

        if (!shouldShowTotalBar()) {
            mMoneyTotalLabel.setVisibility(View.VISIBLE);
            mMoneyTotalView.setText(totalMoneyText);
        }
        mMoneyRequiredLabel.setVisibility(View.VISIBLE);
        mReceivedNote.setVisibility(View.VISIBLE);

        hideDescription();
    }

    /**
     * Computes the cash received minus the rounded gross total. With a total of 12.50, receiving
     * 10 shows 2.50 with the required note; receiving 20 shows 7.50 with the change note and opens
     * the drawer once.
     */
    private String updateBalanceForCashCheckout() {
        double moneyReceived = mMoneyView.getAmount();
        double orderTotal = OrderModel.Instance().getGrossAmount();
        orderTotal = LocalMoneyFormatUtils.roundAmount(orderTotal);
        double amount = moneyReceived - orderTotal;
        String moneyRequiredText;
        int noteStringResource;

        if (amount < 0) {
            noteStringResource = R.string.sumup_required;
        } else {
            noteStringResource = R.string.cash_change;
        }

        moneyRequiredText = LocalMoneyFormatUtils.formatAmount(Math.abs(amount), OrderModel.Instance().getCurrency());

        mMoneyRequiredView.setText(moneyRequiredText);
        mMoneyRequiredNote.setText(noteStringResource);
        mHaveEnoughCash = amount >= 0;
        // Reaching the total opens the drawer, and staying above it does not reopen it. Dropping
        // below resets the latch, so reaching the total again reopens it.
        if (mHaveEnoughCash) {
            if (mCashDrawerEnabled && !mHaveOpenedDrawer) {
                ReceiptPrintService.openCashDrawer(getActivity());
                mHaveOpenedDrawer = true;
            }
        } else {
            mHaveOpenedDrawer = false;
        }
        return moneyRequiredText;
    }

    /**
     * Acts only in TERMINAL mode. A one-item order fills the amount and splits the item title on
     * "~" across the fields, so "A~B~C" with two fields gives "A" and "B". Any other count,
     * including zero, clears the order pad, the amount and every field.
     */
    private void fillWithExistingOrder() {
        if (mTerminalMode != TerminalMode.TERMINAL) {
            return;
        }

        switch (OrderModel.Instance().getTotalItemCount()) {
            case 1:
                mMoneyView.setAmount(OrderModel.Instance().getGrossAmount());
                String[] customItemDescription = getCustomItemDescription().split(DELIMITER_DESC);
                for (int i = 0; i < mValidatedDescriptionFields.size() && i < customItemDescription.length; i++) {
                    mValidatedDescriptionFields.get(i).getEditText().setText(customItemDescription[i]);
                }
                break;
            default:
                new StringBuilder("Tried to update terminal mode with more than one product is not allowed: ")
                        .append(OrderModel.Instance().getCount());
                OrderModel.Instance().clearOrderPad();
                mMoneyView.clear();
                for (ValidatingDescriptionField validatedDescriptionField : mValidatedDescriptionFields) {
                    validatedDescriptionField.getEditText().setText(null);
                }
        }
    }

    private String getCustomItemDescription() {
        // Reads item 0, which is only called in the one-item case.
        return OrderModel.Instance().getOrderItem(0).getProduct().getTitle();
    }

    @Override
    protected boolean shouldShowTotalBar() {
        // Read from a boolean resource; when it is true, updateUIForCashScreen leaves the total
        // label hidden.
        return getResources().getBoolean(R.bool.show_total_bar_in_cash_checkout);
    }

    @Override
    public String getTitle() {
        // Returns null outside cash checkout.
        return isCashCheckout() ? getString(R.string.cash_checkout_title) : null;
    }

    /**
     * Pairs an EditText with an optional validator. toString returns the text, which is what
     * TextUtils.join uses in getDescriptionText.
     */
    private class ValidatingDescriptionField {
        private EditText mEditText;

        private FieldValidator mValidator;

        public ValidatingDescriptionField(final EditText editText, final FieldValidator validator) {
            mEditText = editText;
            mValidator = validator;
        }

        @Override
        public String toString() {
            return getEditText().getText().toString();
        }

        public EditText getEditText() {
            return mEditText;
        }

        public FieldValidator getValidator() {
            return mValidator;
        }
    }

    /**
     * Runs the retry from both alerts. Barcode mode restarts scanning on the existing fragment,
     * and keyboard mode focuses the first description and shows the soft keyboard.
     */
    private void onOkClicked() {
        switch (mInputMode) {
            case BARCODE:
                mBarcodeFragment.startScanning();
                break;
            case KEYBOARD:
                final EditText description = getFirstDescription();
                if (description != null) {
                    description.requestFocus();
                    Utils.showKeyboard(description);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The edit button retries through onOkClicked; the other button forwards onCancel to the
     * listener when one is set.
     */
    private void showInvalidBarcodeAlert() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.sumup_dhl_no_waybill_text))
                .setNegativeButton(R.string.sumup_btn_edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOkClicked();
                    }
                })
                .setPositiveButton(R.string.receipt_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasOnEnterListener()) {
                            mListener.onCancel();
                        }
                    }
                })
                .show();
    }

    /**
     * isManualEntry chooses the retry label: edit for typed text, scan again for a scanner result.
     */
    private void showDuplicateBarcodeAlert(boolean isManualEntry) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.sumup_text_awb_scanned))
                .setNegativeButton(isManualEntry ? R.string.sumup_btn_edit : R.string.sumup_btn_awb_scan, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOkClicked();
                    }
                })
                .setPositiveButton(R.string.receipt_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasOnEnterListener()) {
                            mListener.onCancel();
                        }
                    }
                })
                .show();
    }

    @VisibleForTesting
    public TerminalMoneyTextView getMoneyView() {
        return mMoneyView;
    }


    /**
     * onEnter gets the amount from mMoneyView, the selected VAT id and the description with any
     * suffix; onCancel comes from the alerts' cancel buttons.
     */
    public interface OnEnterListener {
        void onEnter(double amount, int vatID, String description);

        void onCancel();
    }

    /**
     * Detects the soft keyboard from how much of the root view falls outside the visible frame,
     * and only in keyboard mode.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private boolean mKeyboardShown;

        @Override
        public void onGlobalLayout() {
            if (mInputMode == InputMode.KEYBOARD) {
                final View rootView = getView();
                if (rootView != null) {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    // With a 1920px root and a visible frame from 0 to 1100, 820px are hidden; at
                    // density 3 the threshold is 600px, so the keyboard counts as shown.
                    int keyboardHeight = rootView.getRootView().getHeight() - (r.bottom - r.top);

                    if (keyboardHeight > ViewUtils.convertDpToPx(getContext().getResources(), THRESHOLD_SIZE_KEYBOARD_VISIBLE)) {
                        // Keyboard visible
                        mPaymentInput.setVisibility(View.INVISIBLE);
                        mKeyboardShown = true;
                    } else {
                        mPaymentInput.setVisibility(View.VISIBLE);
                        // Keyboard NOT visible
                        final EditText description = mKeyboardShown ? getFirstDescription() : null;
                        mKeyboardShown = false;
                        if (description != null) {
                            final String inputString = description.getText().toString();
                            final Alert showAlert = getAlertToShow(inputString);
                            showAlert(showAlert);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        TerminalKeyboardView keyboardView = (TerminalKeyboardView) getView().findViewById(R.id.keyboard);
        // Building a new Keyboard reloads R.xml.keyboard_terminal, so resources for the new
        // configuration take effect.
        keyboardView.setKeyboard(new Keyboard(getActivity(), R.xml.keyboard_terminal));
    }
}
