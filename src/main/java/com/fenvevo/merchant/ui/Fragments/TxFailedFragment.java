/*
 * Shows the outcome screen after a card payment fails or is cancelled, choosing between fixed
 * layouts built from string resources and a server-supplied Screen. The static newInstance
 * overloads map a TransactionStatus and an optional message to a ScreenType and resource ids, and
 * pass them through TxFailedFragmentBuilder as arguments. onCreate restores Icepick state and then
 * reads those arguments, onCreateView adjusts the views per type, and onActivityCreated fills in
 * the text from resources or from the Screen. For the polling type the fragment requests the
 * transaction status over the bus every two seconds, and the two inner handlers react to the
 * replies, cancelling the payment after thirty seconds in PENDING.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.util.OSUtils;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import icepick.Icepick;
import icepick.State;

import javax.inject.Inject;

public class TxFailedFragment extends CheckoutFragment {

    /**
     * When the dismiss button is tapped with this error code, the login screen is started for an
     * expired access token before the usual reset.
     */
    private static final int STATUS_INVALID_ACCESS_TOKEN = 1000;

    /**
     * Picks layout and behaviour. STATIC_POLL starts status polling, STATIC_WAIT_FOR_SERVER_CANCEL
     * shows only the progress view, and STATIC_READER_NOT_DETECTED adds a support-call message.
     * Types with no branch in setupTypeRelatedComponents keep the layout as inflated.
     */
    enum ScreenType {
        STATIC_GENERIC_CANCEL,
        STATIC_POLL,
        STATIC_READER_NOT_DETECTED,
        STATIC_READER_ERROR,
        STATIC_OTHER,
        STATIC_WAIT_FOR_SERVER_CANCEL,
        DYNAMIC
    }

    @State
    TxFailedFragment.ScreenType mType;

    @State
    Screen mScreenData;

    @State
    String mErrorMessage;

    @State
    int mErrorCode;

    @State
    int mScreenTitleRes;

    @State
    int mSecondErrorMessageRes;

    @State
    int mFirstErrorMessageRes;

    /**
     * The view fields are bound in onCreateView and stay null until it runs.
     */
    private View mWaitForServerView;
    private TextView mFirstMessage;
    private TextView mSecondMessage;
    private ImageView mImageView;
    private Button mDismissButton;
    @Inject
    UserModel mUserModel;
    @Inject
    ImageLoader mImageLoader;
    /**
     * Error banner shown while a status poll hits I/O errors. While it is non-null, repeated
     * errors do not stack banners; the next successful reply clears it.
     */
    private Crouton crouton;
    /**
     * Created during construction, so it posts to the looper of the constructing thread; it is
     * used to delay poll retries.
     */
    private Handler uiHandler = new Handler();
    /**
     * Time of the first PENDING reply, null until then. Nothing resets it, so the thirty-second
     * limit counts from that first PENDING reply.
     */
    private Long mPendingSinceMs;

    public TxFailedFragment() {
        CoreState.Instance().inject(this);
    }

    public static TxFailedFragment newInstance(String errorMessage, TransactionStatus txStatus) {
        // Passes error code 0, which never matches STATUS_INVALID_ACCESS_TOKEN.
        return newInstance(errorMessage, txStatus, 0);
    }

    public static TxFailedFragment newInstance(String errorMessage, TransactionStatus txStatus, int errorCode) {
        // The checks run in order. An empty message with CANCELLED_IN_APP_LOCAL gives the generic
        // cancel screen, while the same status with a message falls through to the last branch.
        // For example, CANCELLED_IN_APP with the message "Declined" skips the wait-for-server
        // branch and yields STATIC_OTHER showing that text.
        if (TransactionStatus.CANCELLED_IN_APP_LOCAL == txStatus && TextUtils.isEmpty(errorMessage)) {
            return newInstanceForGenericCancel();
        } else  if ((TransactionStatus.CUSTOMER_ENTRY_CANCELLED == txStatus
                || TransactionStatus.CANCELLED_IN_APP == txStatus) && TextUtils.isEmpty(errorMessage)) {
            // A cancellation by the customer or the app with no message waits for the server,
            // showing only a progress view and no dismiss button.
            return newInstanceForWaitForServerCancel();
        } else if (TransactionStatus.SERVER_CONNECTION_LOST == txStatus) {
            return newInstanceForConnectionLost();
        } else if (TransactionStatus.READER_ERROR == txStatus) {
            return newInstanceForReaderError();
        } else if (TransactionStatus.READER_NOT_DETECTED == txStatus) {
            return newInstanceForReaderNotDetected();
        } else if (TransactionStatus.UNEXPECTED_RESPONSE == txStatus) {
            return newInstanceForUnexpectedResponse();
        } else {
            // The fallback keeps the caller's message and code. The message fills the first text
            // view; if it is null or empty and there is no first resource, that view is hidden.
            return new TxFailedFragmentBuilder(ScreenType.STATIC_OTHER)
                    .errorMessage(errorMessage)
            .errorCode(errorCode)
            .screenTitleRes(R.string.L10N_Payment_Failure).build();
        }
    }

    /**
     * Server-driven variant: later, the Screen's title, image, messages and button label replace
     * the resource-based text.
     */
    public static TxFailedFragment newInstance(Screen screenData) {
        return new TxFailedFragmentBuilder(ScreenType.DYNAMIC).screenData(screenData).build();
    }

    private static TxFailedFragment newInstanceForReaderError() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_READER_ERROR)
                .screenTitleRes(R.string.transaction_cancelled_generic)
                .firstErrorMessageRes(R.string.transaction_cancelled_reader_error)
                .secondErrorMessageRes(R.string.transaction_cancelled_reader_error_detail)
                .build();
    }

    private static TxFailedFragment newInstanceForWaitForServerCancel() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_WAIT_FOR_SERVER_CANCEL)
                .screenTitleRes(R.string.transaction_cancelled_generic)
                .build();
    }

    private static TxFailedFragment newInstanceForGenericCancel() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_GENERIC_CANCEL)
                .screenTitleRes(R.string.transaction_cancelled_generic)
                .firstErrorMessageRes(R.string.transaction_cancelled_generic)
                .secondErrorMessageRes(R.string.transaction_cancelled_card_not_charged)
                .build();
    }

    /**
     * Connection loss uses STATIC_POLL, as does an unexpected response below, so the fragment asks
     * for the real status instead of assuming failure.
     */
    public static TxFailedFragment newInstanceForConnectionLost() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_POLL)
                .screenTitleRes(R.string.sumup_connection_lost)
                .firstErrorMessageRes(R.string.transaction_connection_lost)
                .secondErrorMessageRes(R.string.transaction_message_checking_status)
                .build();
    }

    public static TxFailedFragment newInstanceForUnexpectedResponse() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_POLL)
                .screenTitleRes(R.string.sumup_error)
                .firstErrorMessageRes(R.string.transaction_unexpected_response)
                .secondErrorMessageRes(R.string.transaction_message_checking_status)
                .build();
    }

    /**
     * No message resources are set, so populateUiFromLocalResources hides both text views and the
     * reader-detection section carries the text.
     */
    private static TxFailedFragment newInstanceForReaderNotDetected() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_READER_NOT_DETECTED)
                .screenTitleRes(R.string.sumup_error).build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Icepick restores first and the arguments are injected second, so for any key present in
        // the arguments, the argument value replaces the restored one.
        Icepick.restoreInstanceState(this, savedInstanceState);
        // Throws IllegalStateException if the fragment has no arguments, or if the arguments lack
        // a type.
        TxFailedFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tx_failed, container, false);
        mImageView = (ImageView) view.findViewById(R.id.fail_image);
        mFirstMessage = (TextView) view.findViewById(R.id.first_message);
        mSecondMessage = (TextView) view.findViewById(R.id.second_message);
        mWaitForServerView = view.findViewById(R.id.progress_wait_for_server);
        mDismissButton = (Button) view.findViewById(R.id.btn_dismiss);

        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The affiliate failure response is sent only when API information was populated.
                // The access-token check follows, then the reset.
                if (mUserModel.APIInformation().isApiInformationPopulated()) { //call only if it exists
                    sendAffiliateResponseFailed();
                }
                // After this branch, execution still continues to resetTransactionAndFinish.
                if (STATUS_INVALID_ACCESS_TOKEN == mErrorCode) {
                    LoginActivity.startForExpiredAccessToken(true);
                    cleanOrderTransactionDataAndFinish();
                }
                resetTransactionAndFinish();
            }
        });
        // Runs after the views are bound, because it changes their visibility and may start
        // polling.
        setupTypeRelatedComponents(view);
        return view;
    }

    public void sendGetTransactionStatusRequestEvent() {
        // Each poll creates a fresh handler, so no state lives in the handler; the pending start
        // time is kept on the fragment instead.
        CoreState.getBus().post(new SendGetTransactionStatusRequest(null, new GetTransactionStatusResponseHandler()));
    }

    private void cancelTransaction() {
        // Sent when a transaction stays PENDING past the limit. CancelResponseHandler handles the
        // reply.
        CoreState.getBus().post(new SendCancelPaymentEvent(EmvCancelReason.UNKNOWN, new CancelResponseHandler()));
    }

    private void setupTypeRelatedComponents(View view) {
        // Hides the image and the dismiss button and shows progress, so the user can leave only by
        // pressing back until a reply replaces this view.
        if (mType == ScreenType.STATIC_POLL) {
            this.mImageView.setVisibility(View.GONE);
            this.mDismissButton.setVisibility(View.GONE);
            this.mWaitForServerView.setVisibility(View.VISIBLE);
            // Each onCreateView call with this type sends a new first status request.
            sendGetTransactionStatusRequestEvent();
        }

        if (this.mType == ScreenType.STATIC_READER_NOT_DETECTED) {
            mImageView.setImageResource(R.drawable.chipsig_not_detected);
            view.findViewById(R.id.reader_detection_error).setVisibility(View.VISIBLE);
            TextView callSupportMessage = (TextView) view.findViewById(R.id.call_support_message);
            // The null check skips the message when the layout has no such view.
            if (callSupportMessage != null) {
                // Auto-linking and the dial handler are applied only when the device reports
                // telephony; on other devices the number stays plain text.
                if (canHandlePhoneCalls()) {
                    callSupportMessage.setAutoLinkMask(Linkify.ALL);
                }
                callSupportMessage.setText(getResources().getString(R.string.transaction_cancelled_reader_detection_failed_detail,
                        mUserModel.getUserVisibleSupportPhoneNumber()));
                if (canHandlePhoneCalls()) {
                    // Must come after setText, because the auto-link spans it swaps are created
                    // when the text is set.
                    swapSpans(callSupportMessage);
                    callSupportMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPhoneNumberClicked();
                        }
                    });
                }
            }
        }
        if (mType == ScreenType.STATIC_WAIT_FOR_SERVER_CANCEL) {
            this.mImageView.setVisibility(View.GONE);
            this.mDismissButton.setVisibility(View.GONE);
            // Also hides the middle container, leaving only the progress view.
            view.findViewById(R.id.middle_container).setVisibility(View.GONE);
            this.mWaitForServerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when the server reports UNKNOWN status, or when a cancel fails without an I/O error. It
     * replaces the poll UI with a final failure message and brings back the dismiss button.
     */
    protected void showTransactionNotProcessedMessage() {
        getActivity().setTitle(R.string.transaction_cancelled_generic);
        this.mImageView.setImageResource(R.drawable.ic_failed);
        this.mFirstMessage.setText(R.string.transaction_not_processed_desc);
        this.mSecondMessage.setText(R.string.transaction_not_processed_details);
        this.mDismissButton.setVisibility(View.VISIBLE);
        this.mImageView.setVisibility(View.VISIBLE);
        this.mWaitForServerView.setVisibility(View.GONE);
    }

    protected void onPhoneNumberClicked() {
        // Both the text view click and the swapped phone span lead here.
        OSUtils.startIntentDialAction(getActivity());
    }

    /**
     * Replaces each tel: URLSpan created by auto-linking with a ClickableSpan over the same range
     * that calls onPhoneNumberClicked. The cast relies on the text being spannable after
     * auto-linking.
     */
    private void swapSpans(TextView view) {
        Spannable span = (Spannable) view.getText();
        URLSpan[] urls = view.getUrls();
        for (final URLSpan url : urls) {
            if (url.getURL().toString().startsWith("tel:")) {
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        onPhoneNumberClicked();
                    }
                }, span.getSpanStart(url), span.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The URLSpan is removed only after its start and end were read for the new span,
                // so the range stays valid and only the new handler remains.
                span.removeSpan(url);
            }
        }
    }

    private boolean canHandlePhoneCalls() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private void resetTransactionAndFinish() {
        // Clears the transaction details on the shared OrderModel before closing the host
        // activity.
        OrderModel.Instance().resetTransactionDetails();
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A Screen from the server takes priority. Without one, the text comes from the resource
        // ids and the error message.
        if (mScreenData == null) {
            populateUiFromLocalResources();
        } else {
            populateUiFromScreenData();
        }
    }

    private void populateUiFromLocalResources() {
        getActivity().setTitle(mScreenTitleRes);
        // The first view prefers the error message over its resource, while the second view only
        // ever uses its resource.
        setTextViewValue(mFirstMessage, mErrorMessage, mFirstErrorMessageRes);
        setTextViewValue(mSecondMessage, null, mSecondErrorMessageRes);
    }

    private void setTextViewValue(TextView textView, String string, int stringResource) {
        // Hidden when there is neither text nor a resource. For example, message null with
        // resource 0 gives GONE, an empty message with resource R shows R, and a non-empty message
        // wins over any resource.
        if (TextUtils.isEmpty(string) && stringResource == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(string)) {
                textView.setText(stringResource);
            } else {
                textView.setText(string);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Icepick writes the @State fields after the superclass state.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected boolean shouldShowTotalBar() {
        return false;
    }

    private void populateUiFromScreenData() {
        getActivity().setTitle(mScreenData.getTitle());

        setUpImageView(mScreenData, mImageLoader, mImageView, "failed");

        // Both entries are optional. A missing first message keeps the layout's text, and the
        // second view becomes visible only when its message exists.
        String message1 = mScreenData.getSuppInfo("message_text_1", String.class);
        if (message1 != null) {
            mFirstMessage.setText(message1);
        }

        String message2 = mScreenData.getSuppInfo("message_text_2", String.class);
        if (message2 != null) {
            mSecondMessage.setText(message2);
            mSecondMessage.setVisibility(View.VISIBLE);
        }

        // Only the label changes; a tap still runs the listener set in onCreateView.
        ButtonData dismissButton = mScreenData.getButton("dismiss_button");
        if (dismissButton != null) {
            mDismissButton.setText(dismissButton.getName());
        }
    }

    @Override
    public boolean handleOnBackPressed() {
        // Back sends the affiliate failure only for affiliate transactions, whereas the dismiss
        // button checks the API information. Returning true consumes the press.
        if(mUserModel.isAffiliateTransaction()) {
            sendAffiliateResponseFailed();
        }
        resetTransactionAndFinish();
        return true;
    }

    @Override
    public String getTitle() {
        // Null for resource-based screens, whose title is set on the activity instead.
        return mScreenData != null ? mScreenData.getTitle() : null;
    }

    /**
     * Handles the reply to the cancel that is sent after a long PENDING wait.
     */
    private class CancelResponseHandler extends RpcEventProgressHelper.ResponseHandler {
        public CancelResponseHandler() {

        }

        @Override
        public void onError(rpcEvent e) {
            // After an I/O error the outcome is unknown, so polling resumes. Any other error shows
            // the not-processed message if the activity is still alive.
            if (e.isIOError()) {
                sendGetTransactionStatusRequestEvent();
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                showTransactionNotProcessedMessage();
            }
        }

        @Override
        public void onSuccess(rpcEvent e) {
            // The result string is posted as CheckoutScreensReceivedEvent for other bus
            // subscribers.
            CoreState.getBus().post(new CheckoutScreensReceivedEvent(e.getResultString()));

        }
    }

    /**
     * Drives the status poll. Each reply either ends it (screens, UNKNOWN or no activity), cancels
     * after too long in PENDING, or schedules another request.
     */
    private class GetTransactionStatusResponseHandler extends RpcEventProgressHelper.ResponseHandler {
        /**
         * Both values are in milliseconds. Example: the first PENDING reply at t=0 records the
         * start, and replies at about 2s, 4s and so on retry. The first PENDING reply whose
         * elapsed time exceeds 30000 triggers the cancel.
         */
        private static final int POLL_FREQUENCY_MS = 2000;
        private static final int MAX_WAIT_IN_PENDING = 30000;

        public GetTransactionStatusResponseHandler() {

        }

        public void retry() {
            // No retry is scheduled once the activity is gone or finishing, which ends the loop
            // when the user leaves.
            if (getActivity() != null && !getActivity().isFinishing()) {
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        sendGetTransactionStatusRequestEvent();
                    }
                }, POLL_FREQUENCY_MS);
            }
        }

        @Override
        public void onError(rpcEvent e) {
            // Any RPC error, I/O or not, schedules another poll; showErrorMessage decides what the
            // user sees.
            retry();
        }

        @Override
        public void showErrorMessage(rpcEvent e) {
            if (e.isIOError()) {
                // Shows one banner of infinite duration for I/O errors, and the crouton field
                // blocks further banners until a success clears it.
                if (crouton == null && getActivity() != null && !getActivity().isFinishing()) {
                    TextView croutonView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.crouton_error, null);
                    croutonView.setText(R.string.error_io);
                    crouton = Crouton.make(getActivity(), croutonView);
                    crouton.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build());
                    crouton.show();
                }
            } else {
                super.showErrorMessage(e);
            }
        }

        @Override
        public void onSuccess(rpcEvent e) {
            rpcEventGetTransactionStatus rpcEvent = (rpcEventGetTransactionStatus) e;
            // Any successful reply removes the I/O banner and resets the field, so a later error
            // can show one again.
            Crouton.cancelAllCroutons();
            crouton = null;
            // Without an activity, no UI is touched and no retry is scheduled, which ends the
            // poll.
            if (getActivity() != null) {
                if (rpcEvent.hasScreens()) {
                    // Screens from the server end polling. The event carries the id, status and
                    // raw result to other subscribers.
                    CoreState.getBus().post(new CompleteTransactionEvent(rpcEvent.getTransactionId(), rpcEvent.getTransactionStatus(), rpcEvent.getResultString()));
                } else if (rpcEvent.getTransactionStatus() == TransactionStatus.UNKNOWN) {
                    showTransactionNotProcessedMessage();
                } else if (rpcEvent.getTransactionStatus()==TransactionStatus.PENDING) {
                    if (mPendingSinceMs!=null) {
                        if ((System.currentTimeMillis()-mPendingSinceMs)> MAX_WAIT_IN_PENDING) {
                            cancelTransaction();
                        } else {
                            retry();
                        }
                    } else {
                        mPendingSinceMs = System.currentTimeMillis();
                        retry();
                    }


                } else {
                    // Any other status keeps polling with no time limit.
                    retry();
                }
            }
        }
    }
}
