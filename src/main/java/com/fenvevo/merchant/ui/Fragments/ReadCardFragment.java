/*
 * Shows the card-reading step of a checkout, driven by server-supplied Screen and FlowState data
 * and a CardReaderPresenter that does the reader work. onCreate reads the arguments and builds the
 * presenter, and onCreateView inflates the layout and wires the buttons. After that the presenter
 * calls back through the ReadCardUI methods, and bus events refresh the instruction text, the
 * reader images and the overlay animations. onStart starts the presenter and registers on the bus,
 * onResume starts detection once per start and registers a Bluetooth receiver, and onPause and
 * onStop undo these steps.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.otto.Subscribe;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.events.UnsolicitedMessageScreenEvent;
import com.fenvevo.merchant.events.UpdateReadCardUiEvent;
import com.fenvevo.merchant.helpers.DebugHelper;
import com.fenvevo.merchant.presenter.CardReaderPresenter;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;
import com.fenvevo.merchant.ui.animations.CheckoutAnimationManager;
import com.fenvevo.merchant.util.BitmapUtils;
import com.fenvevo.merchant.util.RobolectricUtil;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

import javax.inject.Inject;

/**
 * Members are injected in two steps: this class's own fields first, then the CheckoutFragment
 * fields through the supertype binding.
 */
public class ReadCardFragment extends CheckoutFragment implements ReadCardUI {

    /**
     * Keys looked up in mScreenData's buttons; a key the screen lacks yields null data, and the
     * matching button is hidden.
     */
    protected static final String REF_BUTTON_MANUAL_ENTRY = "manual_entry_button";
    protected static final String REF_BUTTON_VISA_PAYMENT = "visa_payment_button";
    /**
     * Created in onCreate. Nearly every callback and lifecycle method dereferences it, so none of
     * them may run before onCreate.
     */
    protected CardReaderPresenter mCardReaderPresenter;
    /**
     * Filled by ReadCardFragmentBuilder.injectArguments in onCreate from the arguments given to
     * newInstance, not by the constructor.
     */
    Screen mScreenData;
    FlowState mFlowState;
    /**
     * Set by the CoreState injection in the constructor.
     */
    @Inject EventTracker mTracker;
    @Inject ImageLoader mImageLoader;
    /**
     * Kept from onCreateOptionsMenu so animateTroubleshooting can look up the troubleshooting item
     * later.
     */
    Menu mMenu;
    /**
     * Created in onCreateView; onStop and updateReaderStatusImages use it, so they need the view
     * to have been created.
     */
    protected CheckoutAnimationManager mCheckoutAnimationManager;
    private TextView mReaderInstruction;
    private ImageView mMissingReaderView;
    private View mIncreaseVolumeView;
    private View mChipReaderStatusImageView;
    private ImageView mPinPlusOverlayView;
    private ImageView mPinPlusStatusImageView;
    private ViewGroup mPinPlusStatusViewGroup;
    private View mPinPlusBatteryWarningView;
    private Button mReadCardBtn;
    /**
     * Null when the screen has no manual entry button; fillButtonWithData then hides it.
     */
    private ButtonData mManualEntryData;
    private ButtonData mVisaData;
    /**
     * Its title and message are the base of the dialog built in handleUnsupportedDevice.
     */
    private Notification mUnsupportedReaderNotification;
    /**
     * Created once in onCreate, registered on each onResume and unregistered on each onPause, so
     * every registration has a matching release.
     */
    private BroadcastReceiver mBluetoothPairingReceiver;
    /**
     * Set in onStart and after a successful PIN plus setup, then cleared in onResume. Detection
     * therefore starts once per start or setup, not on every resume.
     */
    private boolean mDetectOnResume = false;
    /**
     * Read by onCreateOptionsMenu; showPinPlusSetupButton sets it and invalidates the menu so the
     * value takes effect.
     */
    protected boolean mShowPinPlusSetupButton;
    /**
     * Compared with a strict greater-than, so with 0 any low-battery counter of 1 or more shows
     * the battery warning.
     */
    static final int PINPLUS_MAX_LOW_BATTERY_WARNINGS_ALLOWED = 0;

    public ReadCardFragment() {
        // Injecting in the constructor means mTracker and mImageLoader are ready before any
        // lifecycle method runs.
        CoreState.Instance().inject(this);
    }

    /**
     * The builder stores both values as fragment arguments, which onCreate reads back; note the
     * builder takes flowState first.
     */
    public static ReadCardFragment newInstance(Screen transactionData, FlowState flowState) {
        return ReadCardFragmentBuilder.newReadCardFragment(flowState, transactionData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and can show or hide the troubleshooting item.
        setHasOptionsMenu(true);

        // Must come before the presenter is created, because the presenter receives mScreenData
        // and mFlowState and would otherwise get nulls.
        ReadCardFragmentBuilder.injectArguments(this);

        mCardReaderPresenter = new CardReaderPresenter(getActivity(),
                this,
                mScreenData,
                mFlowState);
        mUnsupportedReaderNotification = mFlowState.getUnmatchedReaderNotification();
        mManualEntryData = mScreenData.getButton(REF_BUTTON_MANUAL_ENTRY);
        mVisaData = mScreenData.getButton(REF_BUTTON_VISA_PAYMENT);
        // Only builds the receiver; registration waits for onResume.
        initBondingReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_card, container, false);
        // setUpButtons uses the button data read in onCreate. findViews must run before the
        // animation manager is built, because the manager takes the PIN plus views it finds.
        setUpButtons(view);
        findViews(view);
        mCheckoutAnimationManager = new CheckoutAnimationManager(getActivity(),
                mPinPlusStatusViewGroup, mPinPlusStatusImageView);
        return view;
    }

    private void setUpButtons(View rootView) {
        fillButtonWithData(rootView, R.id.manual_entry_btn, mManualEntryData);
        fillButtonWithData(rootView, R.id.visa_payment_btn, mVisaData);

        mReadCardBtn = (Button) rootView.findViewById(R.id.read_card_btn);
        //hidden by default
        mReadCardBtn.setVisibility(View.GONE);
    }

    /**
     * With data, the button is shown with the data's name and a click posts a
     * ShowCheckoutScreenEvent carrying its directive; without data, the button is hidden and gets
     * no listener.
     */
    private void fillButtonWithData(View rootView, int buttonId, final ButtonData buttonData) {
        Button actionButton = (Button) rootView.findViewById(buttonId);

        if (buttonData == null) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(buttonData.getName());

            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendChangeScreenEvent(buttonData.getDirective());
                }
            });
        }
    }

    private void findViews(View rootView) {
        mReaderInstruction = (TextView) rootView.findViewById(R.id.reader_instruction);
        mChipReaderStatusImageView = rootView.findViewById(R.id.card_reader_chip);
        mMissingReaderView = (ImageView) rootView.findViewById(R.id.card_reader_missing);
        mIncreaseVolumeView = rootView.findViewById(R.id.increase_volume);//NOPMD
        mPinPlusStatusImageView = (ImageView) rootView.findViewById(R.id.card_reader_pinplus_base);
        mPinPlusOverlayView = (ImageView) rootView.findViewById(R.id.card_reader_pinplus_overlay);
        mPinPlusStatusViewGroup = (ViewGroup) rootView.findViewById
                (R.id.group_card_reader_pinplus);
        mPinPlusBatteryWarningView = rootView.findViewById
                (R.id.card_reader_pinplus_battery_warning);
        // Other readers keep the images set in the layout.
        if (CoreState.isPinPlusSelected()) {
            initPinPlusReaderImages();
        }
    }

    /**
     * Picks a connected image and a searching image from the selected reader: Air with pin pad,
     * Air lite, GMX audio, or else the Bluetooth GMX. It runs again after a successful setup,
     * since the selected reader may have changed.
     */
    private void initPinPlusReaderImages() {
        if (CoreState.isPinPlusAirSelected()) {
            if (CoreState.Instance().getUserPreferences().getPinPlusAirHasPinPad()) {
                mPinPlusStatusImageView
                        .setImageResource(R.drawable.payment_pinplus_air_pin_connected);
                mMissingReaderView.setImageResource(R.drawable.payment_pinplus_air_pin_searching);
            } else {
                mPinPlusStatusImageView
                        .setImageResource(R.drawable.payment_pinplus_air_lite_connected);
                mMissingReaderView.setImageResource(R.drawable.payment_pinplus_air_lite_searching);
            }
        } else if (CoreState.isPinPlusGmxAudioSelected()) {
            mPinPlusStatusImageView.setImageResource(R.drawable.payment_pinplus_cable_plugged);
            mMissingReaderView.setImageResource(R.drawable.payment_pinplus_cable_unplugged);
        } else {
            mPinPlusStatusImageView.setImageResource(R.drawable.payment_pinplus_gmx_bt_connected);
            // In this branch the status view and the missing-reader view get the same image.
            mMissingReaderView.setImageResource(R.drawable.payment_pinplus_gmx_bt_connected);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter starts before bus registration, and the UI refresh follows so it reflects
        // the presenter's current state.
        mCardReaderPresenter.onStart();
        CoreState.getBus().register(this);
        updateCardUi();
        mDetectOnResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause and resume without a stop, such as behind a dialog, leaves the flag false, so
        // detection is not restarted.
        if (mDetectOnResume) {
            mDetectOnResume = false;
            mCardReaderPresenter.initDetection();
        }
        registerBondingReceiver();
        showTipBarIfTipAdded(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration made in onResume.
        if (mBluetoothPairingReceiver != null) {
            getActivity().unregisterReceiver(mBluetoothPairingReceiver);
        }
        showTipBarIfTipAdded(false);
    }

    @Override
    public void handleActivityOnPause() {
        // Called when the host activity pauses; the presenter cancels any running EMV transaction.
        mCardReaderPresenter.cancelEmvTransactionOnPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        mCardReaderPresenter.onStop();
        CoreState.getBus().unregister(this);
        // A null listener stops the animation without a completion callback.
        mCheckoutAnimationManager.stopAnimation(null);
    }

    @Override
    public void handleUnsupportedDevice(CardReaderDevice device) {
        String message = mUnsupportedReaderNotification.getMessage();
        if (device != null) {
            // Example: message "M", name "R" and a null version give "M\n[R, v]"; with version "2"
            // it gives "M\n[R, v2]".
            String version = device.getDeviceVersion() == null ? "" : device.getDeviceVersion();
            message = String.format("%s\n[%s, v%s]", message, device.getDeviceName(), version);
        }

        Utils.showMessage(getActivity(), message, mUnsupportedReaderNotification.getTitle());
    }

    @Override
    public void handleUnsupportedCard(Notification notification) {
        handleUnsuitable(notification.getTitle(), notification.getMessage());
    }

    @Override
    public void handleExpiredCard() {
        // A null title shows the message without a title.
        handleUnsuitable(null, getString(R.string.L10N_Err_CardPayment_Expired));
    }

    @Override
    public void handleUnreadableCard() {
        handleUnsuitable(null, getString(R.string.L10N_Err_CardPayment_FailedToReadTheCard));
    }

    /**
     * Closing the message runs handleOnBackPressed so the presenter decides how to leave the
     * screen. For an ECOM reader the read button is offered again so the card can be retried.
     */
    private void handleUnsuitable(String title, String message) {
        Utils.showMessage(getActivity(), message, title, new Runnable() {
            @Override
            public void run() {
                handleOnBackPressed();
            }
        });
        if (mCardReaderPresenter.getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_ECOM) {
            initReadCardButton();
        }
    }

    /**
     * Each call shows and enables the button and replaces its listener, so repeated calls do not
     * stack handlers.
     */
    @Override
    public void initReadCardButton() {
        mReadCardBtn.setVisibility(View.VISIBLE);
        mReadCardBtn.setEnabled(true);
        mReadCardBtn.setText(getReadCardButtonText());
        mReadCardBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //prevent multiple clicks, renable when operation finishes
                mReadCardBtn.setEnabled(false);
                // EMV readers start a checkout with the detected device. Other readers try to read
                // the card, and only when that returns true does timing start and the reading text
                // appear; after a false return the button stays disabled.
                if (mCardReaderPresenter.getDetectedDeviceType() ==
                        CardReaderDevice.DeviceType.TYPE_EMV) {
                    mCardReaderPresenter.startEmvCheckout(mCardReaderPresenter.getDetectedDevice());
                } else {
                    if (mCardReaderPresenter.readCardInformation()) {
                        mTracker.startReaderTiming("ecom", "read_card");
                        mReaderInstruction.setText(R.string.checkout_reading_card);
                    }
                }
            }
        });
    }

    /**
     * Priority: PIN plus readers always show retry; otherwise the current reader's own text if
     * non-empty, else the default read text.
     */
    private String getReadCardButtonText() {
        if (CoreState.isPinPlusSelected()) {
            return getString(R.string.checkout_retry);
        } else if (!TextUtils.isEmpty(mCardReaderPresenter.getCurrentReader().getButtonText())) {
            return mCardReaderPresenter.getCurrentReader().getButtonText();
        } else {
            return getString(R.string.checkout_read_card);
        }
    }

    @Override
    public void updateCardUi() {
        // Called from bus events and presenter callbacks that can arrive while the activity is
        // finishing or before the view exists, so it does nothing in those cases.
        if (getActivity() != null &&
                !getActivity().isFinishing() &&
                getView() != null) {
            // The read button is shown for a chip-and-signature reader only while no EMV
            // transaction runs.
            if (mCardReaderPresenter.detectedDeviceIsChipSigReader() &&
                    !mCardReaderPresenter.isEmvTransactionRunning()) {
                mReadCardBtn.setVisibility(View.VISIBLE);
            } else {
                mReadCardBtn.setVisibility(View.GONE);
            }
            // The volume screen appears only when no device is detected yet, the selected reader
            // is not a Bluetooth PIN plus, something is plugged into the audio jack and the volume
            // is below maximum. Example: a plugged reader at 60% volume shows the volume prompt
            // instead of the instructions.
            if (mCardReaderPresenter.getDetectedDevice() == null
                    && !CoreState.isPinPlusBluetoothReaderSelected()
                    && mCardReaderPresenter.isDevicePluggedIn()
                    && !mCardReaderPresenter.isMaxVolume()) {
                showLowAudioVolumeUi();
            } else {
                mReaderInstruction.setText(getInstructionText());
                updateReaderStatusImages();
                showBatteryLevel();
                toggleButtons(!mCardReaderPresenter.isEmvTransactionRunning());
                // Hides the volume prompt that showLowAudioVolumeUi may have shown earlier.
                mIncreaseVolumeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A PIN plus detection retry is treated like no device: the missing-reader image shows and any
     * running animation stops.
     */
    private void updateReaderStatusImages() {
        if (mCardReaderPresenter.getDetectedDeviceType() != null &&
                !mCardReaderPresenter.isPinPlusDetectionRetryInProgress()) {
            mMissingReaderView.setVisibility(View.GONE);
            mChipReaderStatusImageView.setVisibility(
                    mCardReaderPresenter.detectedDeviceIsChipSigReader() ? View.VISIBLE : View.GONE);
            mPinPlusStatusViewGroup.setVisibility(CoreState.isPinPlusSelected() ?
                    View.VISIBLE : View.GONE);
        } else {
            mMissingReaderView.setVisibility(View.VISIBLE);
            mChipReaderStatusImageView.setVisibility(View.GONE);
            mPinPlusStatusViewGroup.setVisibility(View.GONE);
            mCheckoutAnimationManager.stopAnimation(null);
        }
    }

    /**
     * The isAdded check keeps view and resource work off a detached fragment.
     */
    private void showLowAudioVolumeUi() {
        if (isAdded()) {
            toggleButtons(false);
            mChipReaderStatusImageView.setVisibility(View.GONE);
            mMissingReaderView.setVisibility(View.GONE);
            mIncreaseVolumeView.setVisibility(View.VISIBLE);
            mReaderInstruction.setText(R.string.sumup_increase_volume);
            TextView volumeText = (TextView) mIncreaseVolumeView.findViewById(R.id.text_volume);
            ProgressBar volumeBar = (ProgressBar) mIncreaseVolumeView
                    .findViewById(R.id.progress_volume);
            // Example: 40 shows the text "40%" and sets the bar to 40; %% prints a literal percent
            // sign.
            int percent = mCardReaderPresenter.getVolumePercent();
            volumeText.setText(String.format("%d%%", percent));
            volumeBar.setProgress(percent);
        }
    }

    /**
     * A negative level means no reading, and then nothing is changed, including the battery
     * warning's visibility.
     */
    private void showBatteryLevel() {
        int level = mCardReaderPresenter.getBatteryLevel();
        if (level >= 0) {
            DebugHelper.showDebugMessage(
                    getActivity(),
                    getString(R.string.card_reader_battery_level, level));

            // The warning is skipped while an overlay image or animation is shown, so the two are
            // not displayed together.
            if (CoreState.isPinPlusGMXSelected()
                    && CoreState.Instance().getUserPreferences().getPinPlusBatteryLevelLowCounter()
                    > PINPLUS_MAX_LOW_BATTERY_WARNINGS_ALLOWED
                    && !isOverlayBeingShown()) {
                mPinPlusBatteryWarningView.setVisibility(View.VISIBLE);
                ImageView batteryIndicator = (ImageView)
                        mPinPlusBatteryWarningView
                                .findViewById(R.id.card_reader_pinplus_battery_warning_indicator);
                // Starts the pulsing animation only if none is attached, so repeated UI refreshes
                // do not restart it; it is skipped under Robolectric unit tests.
                if (batteryIndicator.getAnimation() == null && !RobolectricUtil.isRoboUnitTest()) {
                    batteryIndicator.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.tween));
                }
            } else {
                mPinPlusBatteryWarningView.setVisibility(View.GONE);
            }
        }
    }

    private boolean isOverlayBeingShown() {
        return mPinPlusOverlayView.getVisibility() == View.VISIBLE ||
                mCheckoutAnimationManager.isShowingAnimation();
    }

    /**
     * Decision order: an unsupported device first, then the searching texts while no device type
     * is known, then a text per detected device type.
     */
    private String getInstructionText() {
        String string;
        if (mCardReaderPresenter.isUnsupportedDeviceDetected()) {
            string = getString(R.string.checkout_remove_card_reader);
        } else if (mCardReaderPresenter.getDetectedDeviceType() == null) {
            //Looking for a card reader
            if (CoreState.isPinPlusBluetoothReaderSelected()) {
                string = getString(R.string.checkout_connecting_bt);
            } else if (mCardReaderPresenter.isDevicePluggedIn()) { //plugged in gmx issue
                string = getString(R.string.L10N_CardCheckout_CheckingDevice);
            } else if (CoreState.isPinPlusSelected()) { //unplugged gmx or air
                string = getString(R.string.CardCheckout_InsertAndTurnOnCardReader);
            } else {
                string = getString(R.string.L10N_CardCheckout_InsertCardReader);
            }
        } else {
            // A detected type outside PIN plus, ECOM and EMV throws an IllegalStateException
            // rather than leaving the text unset.
            switch (mCardReaderPresenter.getDetectedDeviceType()) {
                case TYPE_PINPLUS:
                    string = getInstructionTextForPinPlusTransaction();
                    break;
                case TYPE_ECOM:

                    string = getString(R.string.L10N_CardCheckout_InsertCard,
                            getReadCardButtonText());
                    break;
                case TYPE_EMV:
                    if (mCardReaderPresenter.isEmvTransactionRunning()) {
                        string = getEmvProcessingMessage();
                    } else {
                        string = getString(R.string.L10N_CardCheckout_InsertCard,
                                getReadCardButtonText());
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown device connected" +
                            mCardReaderPresenter.getDetectedDeviceType());

            }
        }
        return string;
    }

    /**
     * A running EMV transaction takes precedence; during a detection retry, Bluetooth readers are
     * told to turn the reader on unless the wake-up smart reader is selected, and cable readers to
     * insert and turn it on.
     */
    private String getInstructionTextForPinPlusTransaction() {
        String string;
        if (mCardReaderPresenter.isEmvTransactionRunning()) {
            string = getEmvProcessingMessage();
        } else if (mCardReaderPresenter.isPinPlusDetectionRetryInProgress()) {
            if (CoreState.isBluetoothReaderSelected()) {
                string = CoreState.isWakeUpPinPlusBtSmartReader() ?
                        getString(R.string.L10N_CardCheckout_CheckingDevice)
                        : getString(R.string.CardCheckout_BTTurnOn);
            } else {
                string = getString(R.string.CardCheckout_InsertAndTurnOnCardReader);
            }
        } else {
            string = getString(R.string.L10N_CardCheckout_CheckingDevice);
        }
        return string;
    }

    /**
     * Falls back to the generic processing text when the presenter has no EMV message.
     */
    private String getEmvProcessingMessage() {
        return mCardReaderPresenter.hasEmvMessage() ? mCardReaderPresenter.getEmvMessage() :
                getString(R.string.L10N_App_Processing);
    }

    @Subscribe
    public void onUpdateReadCardUiEvent(UpdateReadCardUiEvent event) {
        // An event without screens just refreshes the UI. With screens, they are added to the flow
        // state, and only a transaction-progress screen updates the display; other screen types
        // are stored but not shown.
        if (!event.hasScreens()) {
            updateCardUi();
        } else {
            String screenUid = mFlowState.addScreens(event.getScreensJson());
            final Screen screenData = mFlowState.getScreenData(screenUid);
            if (screenData != null && screenData.getType() == Screen.Type.TRANSACTION_PROGRESS) {
                updateCardUiWithScreen(screenData);
            }
        }
    }

    @Subscribe
    public void onUpdateForUnsolicitedMessage(UnsolicitedMessageScreenEvent event) {
        updateCardUiWithScreen((event.getScreen()));
    }

    /**
     * The instruction text comes from the screen, or from the EMV message when the screen has
     * none. The current animation is stopped first, and only an uncancelled stop continues: a
     * screen animation wins over an image, and a screen with neither hides the overlay.
     */
    private void updateCardUiWithScreen(final Screen screen) {
        if (screen.getMessage() != null) {
            mReaderInstruction.setText(screen.getMessage());
        } else {
            mReaderInstruction.setText(getEmvProcessingMessage());
        }

        mCheckoutAnimationManager.stopAnimation(new CheckoutAnimationManager.AnimationStopListener() {
            @Override
            public void onStopComplete(boolean cancelled) {
                if (!cancelled) {
                    if (screen.getAnimation() != null) {
                        mPinPlusOverlayView.setVisibility(View.GONE);
                        mCheckoutAnimationManager.animate(screen.getAnimation());
                    } else if (screen.getImage() != null) {
                        mPinPlusOverlayView.setVisibility(View.VISIBLE);
                        loadOverlayImage(screen, mPinPlusOverlayView);
                    } else {
                        mPinPlusOverlayView.setVisibility(View.GONE);
                        // Returning here leaves the battery warning as it was; it is hidden only
                        // when an animation or image takes its place.
                        return;
                    }
                    mPinPlusBatteryWarningView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The URL is chosen for the screen's image configuration; a null URL loads nothing. The loaded
     * bitmap is sized to the PIN plus base image's current size so the overlay lines up with it.
     */
    private void loadOverlayImage(Screen screen, final ImageView imageView) {
        String imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(getActivity(), screen.getImage());
        if (imageUrl != null) {
            mImageLoader.loadImage(imageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(
                            mPinPlusStatusImageView.getWidth(),
                            mPinPlusStatusImageView.getHeight()));
                    imageView.setImageBitmap(loadedImage);
                }
            });
        }
    }

    /**
     * The directive travels on the bus; this fragment does not handle the screen change itself.
     */
    private void sendChangeScreenEvent(Directive directive) {
        CoreState.getBus().post(new ShowCheckoutScreenEvent(directive));
    }

    /**
     * Without a view there are no buttons to toggle, so the call does nothing.
     */
    private void toggleButtons(boolean state) {
        if (getView() != null) {
            getView().findViewById(R.id.manual_entry_btn).setEnabled(state);
            getView().findViewById(R.id.visa_payment_btn).setEnabled(state);
        }
    }

    /**
     * @return <li>TRUE if no more handling is required <li>FALSE if processing still required
     */
    @Override
    public boolean handleOnBackPressed() {
        // The presenter decides whether the back press is consumed.
        return mCardReaderPresenter.onBackPressed();
    }

    @Override
    public String getTitle() {
        return mScreenData != null ? mScreenData.getTitle() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String format = "onActivityResult() - Request Code %s - Result Code %s ";
        String.format(format, requestCode, resultCode);
        // 1 is the Bluetooth enable request from promptForBluetooth, and REQUEST_PINPLUS_SETUP is
        // the setup started by startPinPlusSetup.
        if (requestCode == 1) {
            // A refusal is only logged; the scan starts either way.
            if (resultCode != Activity.RESULT_OK) {
                Log.e("User did not enable bluetooth");//NON-NLS
            }
            mCardReaderPresenter.startDeviceScan();
        } else if (requestCode == PinPlusSetupActivity.REQUEST_PINPLUS_SETUP) {
            // Any result other than OK for the setup finishes the whole activity.
            if (resultCode == Activity.RESULT_OK) {
                onSetupSuccessful();

            } else {
                getActivity().finish();
            }
        }
        // The superclass also gets the result after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.troubleshooting, menu);
        mMenu = menu;
        MenuItem troubleshooting = menu.findItem(R.id.menu_troubleshooting);
        // The flag is set through showPinPlusSetupButton, which invalidates the menu so this
        // method runs again.
        if (mShowPinPlusSetupButton) {
            troubleshooting.setVisible(true);
            animateTroubleshooting();
        } else {
            troubleshooting.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void animateTroubleshooting() {
        // Replaces the menu item's view with a custom inflated image so it can carry the zoom
        // animation and its own click listener. A menu rebuilt by invalidation inflates a new
        // view, which is clickable again.
        ImageView imageView = (ImageView) ((LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.action_bar_item_troubleshooting, null);
        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        imageView.startAnimation(rotation);
        MenuItemCompat.setActionView(mMenu.findItem(R.id.menu_troubleshooting),
                imageView);
        View actionBar = MenuItemCompat.getActionView(mMenu.findItem(R.id.menu_troubleshooting));
        final View finalView = actionBar;
        actionBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finalView.setClickable(false); //don't allow multiple clicks
                // The presenter prepares the setup and later calls startPinPlusSetup.
                mCardReaderPresenter.prepareForPinPlusSetup();
            }
        });
    }

    @Override
    public void startPinPlusSetup(ConnectionMode connectionMode) {
        // The setup result returns in onActivityResult under REQUEST_PINPLUS_SETUP.
        Intent intent = PinPlusSetupActivity.getIntent(getActivity(), CoreState.getReaderType(),
                connectionMode);
        startActivityForResult(intent,
                PinPlusSetupActivity.REQUEST_PINPLUS_SETUP);
    }

    @Override
    public void showPinPlusSetupButton(boolean show) {
        mShowPinPlusSetupButton = show;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Setting the flag makes the next onResume, which follows the activity result, run detection
     * again for the newly set up reader.
     */
    private void onSetupSuccessful() {
        showPinPlusSetupButton(false);//hide button
        initPinPlusReaderImages();
        mDetectOnResume = true;
    }

    @Override
    public void onEmvCheckoutStarted() {
        // Blocks manual entry and the other payment button while the EMV checkout runs.
        toggleButtons(false);
    }

    @Override
    public void showDoubleTransactionDialog(final CardScheme scheme,
                                            final CardReaderDevice.CardInfo cardDetails) {
        // Yes tracks the ignored warning and sends the ECOM checkout with the given scheme and
        // card details; No tracks the cancellation and leaves through the activity's back
        // handling.
        DialogInterface.OnClickListener ignoreAndSendOnClick
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTracker.event("double_transaction", CoreState.getReaderType().name(),
                        "warning_ignored");
                mCardReaderPresenter.doEcomCheckout(scheme, cardDetails);
            }
        };
        DialogInterface.OnClickListener cancelOnClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTracker.event("double_transaction", CoreState.getReaderType().name(),
                        "transaction_canceled");
                getActivity().onBackPressed();
            }
        };
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(R.string.warning_double_transaction)
                .setPositiveButton(R.string.L10N_Yes, ignoreAndSendOnClick)
                .setNegativeButton(R.string.L10N_No, cancelOnClick)
                .show();
    }

    @Override
    public void promptForBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1 is matched in onActivityResult, which then starts the device scan.
        startActivityForResult(enableBtIntent, 1);
    }

    @Override
    public void showTxCancelPowerOffInstructions() {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sumup_tx_cancel_power_off)
                .setCancelable(true)
                .setPositiveButton(R.string.L10N_Cancel, null)
                .create();
        // showDialog comes from the superclass.
        showDialog(dialog);
    }

    @Override
    public void showTxCancelInProgressInstructions() {
        // Neither the back key nor an outside touch closes it, so the user waits for the
        // cancellation to finish.
        Dialog dialog = new MaterialProgressDialogBuilder(getActivity())
                .setMessage(R.string.sumup_tx_cancel_please_wait)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        showDialog(dialog);
    }

    private void initBondingReceiver() {
        mBluetoothPairingReceiver = new BroadcastReceiver() {

            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onReceive(Context context, Intent receiveIntent) {
                // Only a pairing request is logged and tracked; the other actions the receiver is
                // registered for fall through to the default and are ignored.
                switch (receiveIntent.getAction()) {
                    case BluetoothDevice.ACTION_PAIRING_REQUEST:
                        Log.e("Bonding request in checkout");
                        mTracker.compatibilityEvent("bonding_in_checkout");
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void registerBondingReceiver() {
        // The pairing request action is added only on KITKAT and later.
        IntentFilter bondingFilters = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        bondingFilters.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bondingFilters.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        getActivity().registerReceiver(mBluetoothPairingReceiver, bondingFilters);
    }

    private void showTipBarIfTipAdded(boolean show) {
        // The tip bar exists only on the API-driven checkout activity; in other hosts the call
        // does nothing.
        if (getActivity() instanceof CheckoutAPIDrivenPageActivity) {
            ((CheckoutAPIDrivenPageActivity) getActivity()).updateTipBar(show);
        }
    }
}
