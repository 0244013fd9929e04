/*
 * Shows the card-holder signature screen of a checkout, collects the drawn signature as JSON and
 * sends it on by one of several paths. onCreateView reads the arguments, adds merchant and legal
 * text for non-EMV screens, binds the signature widget and loads a co-branding background.
 * onCreateOptionsMenu wires the pay button, which stays disabled until onSignatureChanged yields
 * signature JSON. Confirming either hands a bitmap to the Adyen manager, posts an EMV or
 * transaction-gateway signature event, or posts a checkout request whose handler retries and
 * reports the outcome. Checkout results that arrive while the fragment is not resumed are parked
 * in mReveivedEvent and posted from onResume. Back press flips from the legal page to the
 * signature page or asks to cancel the payment.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.BrandingLogo;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Views.SignatureView;
import com.fenvevo.merchant.ui.animations.AnimationFactory;
import com.fenvevo.merchant.util.Utils;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Fragment which displays the signature of the card owner.
 */
public class SignatureFragment extends CheckoutFragment implements SignatureView.ChangeListener {
    /**
     * setFragmentArguments tests the two flag keys only for presence, so any stored value, even
     * false, turns the mode on.
     */
    public static final String EXTRA_IS_EMV_CHECKOUT = "is_emv_checkout";
    public static final String EXTRA_IS_ADYEN_CHECKOUT = "is_adyen_checkout";
    public static final String EXTRA_SIGNATURE_SCREEN = "signature_screen";
    /**
     * ELV numbers are first cut to a six-character substring by SignatureData, then masked with
     * four as the unmasked digit count.
     */
    private static final int ELV_DIGITS_TO_SHOW = 6;
    private static final int UNMASKED_DIGITS = 4;
    @Inject
    ReaderLibManager mReaderLibManager;
    @Inject
    ImageLoader mImageLoader;
    @Inject
    AdyenLibManager mAdyenLibManager;
    @Inject
    EventTracker mTracker;
    @Inject
    UserModel mUserModel;
    /**
     * Set from the arguments: EMV screens arrive with their texts already filled, while other
     * screens get static texts added in onCreateView.
     */
    private boolean mIsEmv;

    /**
     * Latest signature JSON from the widget. Null means there is nothing to send, which keeps the
     * pay button disabled.
     */
    private JSONObject mSignatureData;
    private TextView mLegalTextFlipView;
    private ViewFlipper mViewFlipper;
    private ViewAnimator mViewAnimator;
    private SignatureView mSignatureView;
    private TextView mConfirmText;
    private MenuItem mConfirmItem;
    private MenuItem mCancelLegalItem;
    /**
     * Screen content taken from the arguments; for non-EMV screens, addStaticScreenData changes
     * this same object.
     */
    private SignatureData mScreenData;
    private Dialog mProcessingIndicator;
    /**
     * Becomes true once the pay button is tapped, and is never reset here; from then on, back
     * press no longer offers a cancel.
     */
    private boolean mIsSignatureConfirmed;
    /**
     * Response that reached a checkout handler while the fragment was not resumed, posted from
     * onResume, then cleared.
     */
    private rpcEvent mReveivedEvent;
    /**
     * Created again on each onCreateView; the signature is put in just before sending.
     */
    private Params mParams;
    private boolean mIsAdyenSignature;

    /**
     * Injection runs in the constructor, so the injected fields are ready before any lifecycle
     * callback.
     */
    public SignatureFragment() {
        CoreState.Instance().inject(this);
    }

    /**
     * Always sets the EMV flag, so fragments made here skip addStaticScreenData; the Adyen flag is
     * never set by this factory.
     */
    public static SignatureFragment newInstance(SignatureData screen) {
        Bundle b = new Bundle();
        b.putSerializable(EXTRA_SIGNATURE_SCREEN, screen);
        b.putSerializable(EXTRA_IS_EMV_CHECKOUT, true);
        SignatureFragment f = new SignatureFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Must run first, because mIsEmv, mScreenData and mParams drive the rest of this setup.
        setFragmentArguments(getArguments());

        if (!mIsEmv) {
            addStaticScreenData();
        }

        View root = inflater.inflate(R.layout.fragment_signature_view, container, false);
        // Both fields point to the same view, used as a ViewAnimator for flip animations and as a
        // ViewFlipper for the background.
        mViewAnimator = (ViewAnimator) root.findViewById(R.id.signature_flipper);
        mViewFlipper = (ViewFlipper) root.findViewById(R.id.signature_flipper);
        mLegalTextFlipView = (TextView) root.findViewById(R.id.legal_text);
        mSignatureView = (SignatureView) root.findViewById(R.id.signature_widget_view);
        mSignatureView.setOnChangeListener(this);

        // Comes after addStaticScreenData, since it reads the legal texts that method may have
        // set.
        fillSignatureView(mScreenData);
        setHasOptionsMenu(true);
        setCoBrandingImage();

        return root;
    }

    /**
     * Looks for the first branding logo with a URL for the signature_android usage in the
     * configured image folder. Once that image loads, it becomes the flipper background. With no
     * such logo the background is left as it is, and load failures or cancellations are ignored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setCoBrandingImage() {

        List<BrandingLogo> brandingLogos = mUserModel.getBrandingLogos();
        String imageFolderName = getString(R.string.setting_image_folder);

        if(!brandingLogos.isEmpty()) {
            for (BrandingLogo brandingLogo : brandingLogos) {
                String logoUrl = brandingLogo.getImageUrlForUsageAndResolution("signature_android", imageFolderName);
                if (logoUrl != null) {
                    mImageLoader.loadImage(logoUrl, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), loadedImage);
                            // setBackground exists only from Jelly Bean on, so older devices take
                            // the setBackgroundDrawable path.
                            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                mViewFlipper.setBackground(bitmapDrawable);
                            } else {
                                mViewFlipper.setBackgroundDrawable(bitmapDrawable);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                    // Returns after starting one load, so at most one logo is requested.
                    return;
                }
            }
        }
    }


    private void setFragmentArguments(Bundle args) {
        mScreenData = (SignatureData) args.getSerializable(EXTRA_SIGNATURE_SCREEN);
        mIsEmv = args.containsKey(EXTRA_IS_EMV_CHECKOUT);
        mIsAdyenSignature = args.containsKey(EXTRA_IS_ADYEN_CHECKOUT);

        // Replacing Params drops any parameters from an earlier view creation.
        mParams = new Params();
    }

    /**
     * Flips from the legal text back to the signature page and swaps the menu items to match;
     * needs onCreateOptionsMenu to have run, since both items are assigned there.
     */
    public void openSignatureLayout() {
        AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);

        mConfirmItem.setVisible(true);
        mCancelLegalItem.setVisible(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is the business name, which addStaticScreenData sets for non-EMV screens; EMV
        // screens take it from the passed SignatureData.
        getActivity().setTitle(mScreenData.getToBusiness());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.signature, menu);

        mConfirmItem = menu.findItem(R.id.confirm_payment);
        mCancelLegalItem = menu.findItem(R.id.cancel_legal_page);

        // The pay action is a custom action view, so taps reach this text view's listener rather
        // than onOptionsItemSelected.
        mConfirmText = (TextView) MenuItemCompat.getActionView(mConfirmItem).findViewById(R.id.confirm_text);

        // Overrule the default pay button text by the one provided by the server
        if (mScreenData.getPayButtonText() != null) {
            mConfirmText.setText(mScreenData.getPayButtonText());
        }

        mConfirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set and the UI locked first, so a second tap or a back press cannot
                // start another send or a cancel.
                mIsSignatureConfirmed = true;
                enableUi(false);

                // Adyen signatures go to the Adyen manager as a bitmap along with the JSON;
                // onPause dismisses the processing dialog kept in mProcessingIndicator.
                if (mIsAdyenSignature) {
                    mProcessingIndicator = ProgressDialogHelper.getProcessingDialog(getActivity());
                    Bitmap signature = mSignatureView.getSignatureAsBitmap();
                    mAdyenLibManager.finalizeSignature(signature, mSignatureData);
                } else {
                    sendCheckoutRequest();
                }
            }
        });
        // Starts disabled; onSignatureChanged enables it once the widget produces JSON.
        mConfirmText.setEnabled(false);

        // These calls use mSignatureView from onCreateView, so the menu has to be created after
        // the view.
        mSignatureView.setViewAnimator(mViewAnimator);
        mSignatureView.setConfirmItem(mConfirmItem);
        mSignatureView.setCancelLegalItem(mCancelLegalItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item that closes the legal page returns to the signature page, and the selection is
        // still passed to the superclass.
        if (item.getItemId() == R.id.cancel_legal_page) {
            openSignatureLayout();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is shown fullscreen in landscape while resumed; onPause switches this back.
        setLandscapeOrientation(true);

        // A response that arrived through a checkout handler while paused is posted now as a
        // CompleteTransactionEvent; clearing it afterwards posts each one at most once.
        if (mReveivedEvent != null) {
            // Errors are reported as a lost server connection; other parked events were stored by
            // CheckoutResponseHandler.onSuccess and are read as checkout events for their id and
            // status.
            if (mReveivedEvent.isError()) {
                CoreState.getBus().post(new CompleteTransactionEvent(mReveivedEvent.getTransactionId(),
                        TransactionStatus.SERVER_CONNECTION_LOST, mReveivedEvent.getResultString()));
            } else {
                rpcEventCheckout checkoutEvent = (rpcEventCheckout) mReveivedEvent;
                CoreState.getBus().post(new CompleteTransactionEvent(checkoutEvent.getCheckoutTransactionId(),
                        checkoutEvent.getTransactionStatus(), checkoutEvent.getResultString()));
            }
            mReveivedEvent = null;
        }

        showTipLabelIfAdded(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        showTipLabelIfAdded(false);
        // On pause, tablets go back to user-chosen orientation and phones to sensor portrait.
        setLandscapeOrientation(false);

        if (mProcessingIndicator != null) {
            mProcessingIndicator.dismiss();
        }
    }

    /**
     * Removing the listener stops onSignatureChanged from enabling the pay button again after it
     * was locked.
     */
    private void enableUi(boolean on) {
        // Disable signature widget so the user can't draw a new signature anymore
        mSignatureView.setEnabled(on);
        mSignatureView.setOnChangeListener(on ? this : null);
        // Disable pay button to prevent multiple tapping
        mConfirmText.setEnabled(on);
    }

    /**
     * Fills the business name, order gross and legal text from local data for screens not driven
     * by EMV. SIGNATURE_ELV has no break, so it sets the short text and then also gets the long
     * ELV text built from the merchant's name, address lines, post code and city. Other types
     * leave the legal text unchanged.
     */
    private void addStaticScreenData() {
        mScreenData.setToBusiness(mUserModel.getBusinessName());
        mScreenData.setAmount(OrderModel.Instance().getGross());

        switch (mScreenData.getType()) {
            case SIGNATURE_CREDIT:
                mScreenData.setLegalText(getString(R.string.credit_card_agreement));
                break;
            case SIGNATURE_ELV:
                mScreenData.setShortLegalText(getString(R.string.elv_legal_text_short));
            case SIGNATURE_ELV_LONG:
                UserDetails.Business business = mUserModel.getBusiness();
                String legalText =
                        getString(R.string.elv_legal_text, business.getBusinessName(),
                                business.getAddressLine1() + " " +
                                        business.getAddressLine2(),
                                business.getPostCode(),
                                business.getCity());
                mScreenData.setLegalText(legalText);
                break;
        }
    }

    /**
     * The widget is inflated for the signature type before any field is set. The card number is
     * masked according to type; for a type outside the switch, cardNumber stays null and null is
     * passed to the widget.
     */
    public void fillSignatureView(SignatureData screenData) {
        mSignatureView.inflateViewForSignatureType(screenData.getType());

        mSignatureView.setCardHolderName(screenData.getCardholderName());
        mSignatureView.setAmount(screenData.getAmount());
        mSignatureView.setCardSchemeLogoUrl(screenData.getCardSchemeLogo());

        String cardNumber = null;
        String legalText = mScreenData.getLegalText();
        switch (mScreenData.getType()) {
            case SIGNATURE_CREDIT:
                mSignatureView.setLegalText(legalText);

                mSignatureView.setParceladosText(getParceladosString());

                cardNumber = Utils.maskNumber(screenData.getCardNumber(), UNMASKED_DIGITS);
                break;
            case SIGNATURE_ELV:
                // The second argument says whether a long legal text exists.
                mSignatureView.setShortLegalText(mScreenData.getShortLegalText(), !TextUtils.isEmpty(legalText));

                // Set the legal text as well, but don't show it, so it is there when the user
                // clicks the legal text button.
                mLegalTextFlipView.setText(legalText);

                cardNumber = Utils.maskNumber(screenData.getSubstringOfCardNumber(ELV_DIGITS_TO_SHOW),
                        UNMASKED_DIGITS);
                break;
            case SIGNATURE_ELV_LONG:
                mSignatureView.setLegalText(legalText);

                cardNumber = Utils.maskNumber(screenData.getSubstringOfCardNumber(ELV_DIGITS_TO_SHOW),
                        UNMASKED_DIGITS);
                break;
        }

        mSignatureView.setCardNumber(cardNumber);
    }

    /**
     * Reads the installment count from the order's pass-through params. For example, 3.0 gives the
     * text with 3, while 1.0 or a missing value gives null.
     */
    private String getParceladosString() {
        Double amountOfInstallmentsDouble =
                (Double) OrderModel.Instance().getPassThroughParams().get(Params.PassThroughKey.INSTALLMENTS);

        String parceladosText = null;
        // Only show the installments text for two or more installments
        if (amountOfInstallmentsDouble != null && !(amountOfInstallmentsDouble < 2)) {
            // The cast truncates toward zero, so 2.5 becomes 2.
            int amountOfInstallments = (int) (double) amountOfInstallmentsDouble;
            parceladosText = getString(R.string.signature_in_parcelados, amountOfInstallments);
        }

        return parceladosText;
    }

    @Override
    public void onSignatureChanged(SignatureView signatureView) {
        // The same JSON serves as the enable test here and as the payload sent on confirm.
        mSignatureData = signatureView.toJson();
        mConfirmText.setEnabled(mSignatureData != null);
    }

    @Override
    protected boolean shouldShowTotalBar() {
        return false;
    }

    /**
     * Routes the signature. For EMV over the transaction gateway (ecom reader or manual entry), it
     * posts a SendSignatureEvent whose handler reports SUCCESSFUL. Other EMV flows get a user
     * action for the reader. Non-EMV sends a checkout request with a retrying handler and its own
     * processing dialog.
     */
    private void sendCheckoutRequest() {
        mParams.put(Params.Key.SIGNATURE, mSignatureData);
        if (mIsEmv) {
            if (isEcomChipOrManualEntry()) {
                CoreState.getBus().post(
                        new SendSignatureEvent(mParams,
                                new TxGwSignatureResponseHandler(TransactionStatus.SUCCESSFUL)));
            } else {
                CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.SIGNATURE, mParams));
            }
        } else {
            sendCheckoutRequest(new CheckoutResponseHandler(ProgressDialogHelper.getProcessingDialog(getActivity())));
        }
    }

    /**
     * The handler is passed in so that retries reuse it and keep its retry count.
     */
    private void sendCheckoutRequest(CheckoutResponseHandler handler) {
        CoreState.getBus().post(new SendCheckoutRequestEvent(handler, mParams, mReaderLibManager.getCurrentDeviceInfo()));
    }

    private void setLandscapeOrientation(boolean landscape) {
        Activity activity = getActivity();
        Window window = activity.getWindow();
        // One flag is cleared before the other is added, so fullscreen and force-not-fullscreen
        // are never both set.
        window.clearFlags(landscape ? WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN : WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(landscape ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        activity.setRequestedOrientation(landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : getResources().getBoolean(R.bool.isTablet)
                ? ActivityInfo.SCREEN_ORIENTATION_USER
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Reads the payment controller's current API on each call, so routing follows the live payment
     * state.
     */
    private boolean isEcomChipOrManualEntry() {
        Directive.Api api = CoreState.Instance().getPaymentController().getApi();
        return (api == Directive.Api.TXGW_ECOM_READER ||
                api == Directive.Api.TXGW_MANUAL_ENTRY);
    }

    @Override
    public boolean handleOnBackPressed() {

        // The pay item is visible only on the signature page; on the legal page, back returns to
        // the signature page.
        if (mConfirmItem.isVisible()) {

            // After confirmation, back press is consumed and does nothing.
            if (!mIsSignatureConfirmed) {
                showConfirmCancelPayment(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pay button is locked before cancelling, so the signature cannot be
                        // sent during the cancel.
                        mConfirmText.setEnabled(false);
                        if (mIsAdyenSignature) {
                            mProcessingIndicator = ProgressDialogHelper.getProcessingDialog(getActivity());
                            mAdyenLibManager.abortSignature();
                        } else if (mIsEmv) {
                            if (isEcomChipOrManualEntry()) {
                                CoreState.getBus().post(new SendCancelPaymentEvent(
                                        EmvCancelReason.CANCELLATION_BY_USER,
                                        new TxGwSignatureResponseHandler(TransactionStatus.CANCELLED_IN_APP)));
                            } else {
                                CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.CANCEL));
                            }
                        } else {
                            // Non-EMV cancels are posted with a null id and
                            // CANCELLED_IN_APP_LOCAL, and the cancel is also tracked.
                            CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.CANCELLED_IN_APP_LOCAL));
                            mTracker.checkoutEvent("cancel", "user_cancelled");
                        }

                    }
                }, null);
            }
        } else {
            openSignatureLayout();
        }

        // Always true: every back press is consumed here.
        return true;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Only a CheckoutAPIDrivenPageActivity host gets its tip label updated; other hosts are left
     * alone.
     */
    private void showTipLabelIfAdded(boolean show) {
        if (getActivity() instanceof CheckoutAPIDrivenPageActivity) {
            ((CheckoutAPIDrivenPageActivity) getActivity()).updateTipLabel(show);
        }
    }

    /**
     * The result of the checkout confirmation is ignored on both success and error.
     */
    private static class ConfirmCheckoutResponseHandler extends RpcEventProgressHelper.ResponseHandler {

        @Override
        public void onSuccess(rpcEvent event) {

        }

        @Override
        public void onError(rpcEvent event) {

        }
    }

    private class CheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {
        /**
         * Two retries allow three requests in all: the first and second errors resend, and the
         * third error reports SERVER_CONNECTION_LOST.
         */
        private static final int MAX_RETRY_COUNT = 2;
        private final Context mContext;
        private int mRetryCount;

        public CheckoutResponseHandler(Dialog progressDialog) {
            super(progressDialog);
            mContext = progressDialog.getContext();
        }

        @Override
        public void showErrorMessage(rpcEvent event) {
        }

        @Override
        public void onError(rpcEvent event) {
            if (mRetryCount < MAX_RETRY_COUNT) {
                mRetryCount++;
                sendCheckoutRequest(this);
            } else if (isResumed()) {
                CoreState.getBus().post(new CompleteTransactionEvent(event.getTransactionId(),
                        TransactionStatus.SERVER_CONNECTION_LOST, event.getResultString()));
            } else {
                // Kept so onResume posts the failure once the fragment returns.
                mReveivedEvent = event;
            }
        }

        @Override
        public void onSuccess(rpcEventCheckout event) {
            // The confirmation is posted first with the integer id, then the ids and info are
            // stored, and only then is completion posted or parked.
            int id = event.getCheckoutTransactionIdAsInt();
            TransactionStatus status = event.getTransactionStatus();
            CoreState.getBus().post(new ConfirmCheckoutRequestEvent(id, status, new ConfirmCheckoutResponseHandler()));

            TransactionHelper.storeTransactionIdsForOrder(event);
            TransactionHelper.storeTransactionInfo(event);
            String resultString = event.getResultString();
            if (isResumed()) {
                CoreState.getBus().post(
                        new CompleteTransactionEvent(event.getCheckoutTransactionId(), status, resultString));
            } else {
                // Kept so onResume posts the result once the fragment returns.
                mReveivedEvent = event;
            }
        }
    }


    private class TxGwSignatureResponseHandler extends
            RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {
        private final TransactionStatus mTxStatus;

        /**
         * Creates a processing dialog from the current activity at construction, so the fragment
         * must be attached when this handler is built.
         */
        public TxGwSignatureResponseHandler(TransactionStatus status) {
            super(ProgressDialogHelper.getProcessingDialog(getActivity()));
            mTxStatus = status;
        }

        @Override
        public void onError(rpcEvent event) {
            // Any error becomes FAILED with no result string, whatever status was preset.
            sendCompletionEvent(TransactionStatus.FAILED, null);
        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse response) {

            TransactionHelper.storeTransactionInfo(response);
            // Success reports the status chosen at construction: SUCCESSFUL after a signature,
            // CANCELLED_IN_APP after a cancel.
            sendCompletionEvent(mTxStatus, response.getResultString());
        }

        private void sendCompletionEvent(TransactionStatus status, String resultData) {
            // The transaction id comes from OrderModel, not from the response.
            CoreState.getBus().post(
                    new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(), status, resultData));
        }
    }

}
