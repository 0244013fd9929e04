/*
 * Runs a card-reader checkout screen. onCreate reads the flow state and screen data from the
 * arguments, logs the paired Bluetooth devices, and builds an AdyenCheckoutPresenter around a
 * callback object that drives the status, animation and instruction views. Start, resume and stop,
 * plus the activity pause hook, are forwarded to the presenter. Back presses are swallowed while a
 * transaction runs. Results from Bluetooth enabling or reader setup either reset the presenter's
 * cancel state or leave the screen.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvevo.adyen.PaymentProgressState;
import com.fenvevo.adyenui.PaylevenTools;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.presenter.AdyenCheckoutPresenter;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;
import com.fenvevo.merchant.util.LogUtils;

import icepick.State;

import java.util.Set;

public class AdyenCheckoutFragment extends CheckoutFragment {

    /**
     * Set only from the arguments by the builder's injectArguments; its readers go to the
     * presenter, and unlike mScreenData it is not part of the saved instance state.
     */
    FlowState mFlowState;

    /**
     * Package-private so the builder and the generated Icepick class can assign it; it supplies
     * the title.
     */
    @State
    Screen mScreenData;

    private ImageView mStatusImageView;
    private TextView mStatusTextView;
    private LinearLayout mStatusContainer;
    private ViewGroup mPaymentProgressStateView;
    private TextView mReaderInstruction;
    private Button mCancelButton;
    private Button mRetryButton;

    /**
     * The builder takes flowState first, the reverse of this method's parameter order.
     */
    public static AdyenCheckoutFragment newInstance(Screen screenData, FlowState flowState) {
        return AdyenCheckoutFragmentBuilder.newAdyenCheckoutFragment(flowState, screenData);
    }

    @Override
    public String getTitle() {
        // Null before the arguments are injected; the base class onResume skips setting the
        // activity title when this is null.
        return mScreenData != null ? mScreenData.getTitle() : null;
    }

    private AdyenCheckoutPresenter mAdyenPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before mFlowState is read when the presenter is built below.
        AdyenCheckoutFragmentBuilder.injectArguments(this);

        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without a Bluetooth adapter fail here, so the screen cannot be created on them.
        if (defaultAdapter == null) {
            throw new IllegalStateException("Default bluetooth adapter is null. This device doesn't have Bluetooth");
        }
        Set<BluetoothDevice> bondedDevices = defaultAdapter.getBondedDevices();
        // Each bonded device name is appended followed by ", ", so devices named A and B give "A,
        // B, ", and with no bonded devices nothing is added between the two log markers.
        String bluetoothDevices = "";
        for (BluetoothDevice d : bondedDevices) {
            bluetoothDevices += "" + d.getName() + ", ";
        }
        // The log entry reads ADYEN_LOG, then "#checkout#starting#paired_devices#", the device
        // list, "#btle_enable#", and true or false for whether the adapter is enabled.
        LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#checkout#starting#paired_devices#" +
                bluetoothDevices + "#btle_enable#" + defaultAdapter.isEnabled());

        setUpActionBar();

        // Callbacks the presenter invokes to change the screen; they touch the view fields, which
        // findViews fills only once the view is created.
        AdyenCheckoutPresenter.AdyenCheckoutUI adyenCheckoutUI = new AdyenCheckoutPresenter.AdyenCheckoutUI() {
            @Override
            public void requestBluetoothPermission() {

                Intent requestBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 is the value onActivityResult checks for the Bluetooth case.
                startActivityForResult(requestBtIntent, 1);

            }

            @Override
            public void showNoDeviceFound(String miuraName) {
                // A callback can arrive after the fragment is detached; it then only logs and
                // returns, because getString and the views need an attached fragment.
                if (getActivity() == null) {
                    LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#showNoDeviceFound#AdyenCheckoutFragmentNotAttached");
                    return;
                }
                // Retry restarts the presenter through onViewResumed and swaps the status panel
                // back for the animation and instruction, the reverse of the visibility set below.
                mRetryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAdyenPresenter.onViewResumed();
                        mCancelButton.setVisibility(View.GONE);
                        mRetryButton.setVisibility(View.GONE);
                        mStatusContainer.setVisibility(View.GONE);
                        mPaymentProgressStateView.setVisibility(View.VISIBLE);
                        mReaderInstruction.setVisibility(View.VISIBLE);
                    }
                });
                mCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAdyenPresenter.onDevicePreparationFailed();
                    }
                });
                // The not-found state shows a power-on image, a message naming the reader, and
                // both buttons, and hides the animation and instruction.
                mStatusImageView.setImageResource(R.drawable.sumup_setup_power_on);
                mStatusTextView.setText(getString(R.string.sumup_miura_terminal_not_found, miuraName));

                mCancelButton.setVisibility(View.VISIBLE);
                mRetryButton.setVisibility(View.VISIBLE);
                mStatusContainer.setVisibility(View.VISIBLE);
                mPaymentProgressStateView.setVisibility(View.GONE);
                mReaderInstruction.setVisibility(View.GONE);
            }

            @Override
            public void startDeviceSetup() {
                final Intent intent = MiuraSetupActivity.getIntent(getActivity(), true);
                // The Miura setup's result is handled by the same branch in onActivityResult as code 1.
                startActivityForResult(intent, MiuraSetupActivity.REQUEST_MIURA_SETUP);
            }


            @Override
            public void showPrepareDevice() {
                PaylevenTools.showDevicePreparation(getActivity(), mPaymentProgressStateView);
                mReaderInstruction.setText(getString(R.string.sumup_connecting_miura_terminal));
            }

            @Override
            public void showPaymentStarting() {
                mReaderInstruction.setText(getString(R.string.sumup_checkout_in_progress));
            }

            @Override
            public void updatePaymentProgress(PaymentProgressState paymentProgressState) {
                // The animation is keyed by the enum constant's name; the instruction changes only
                // when getProgressText maps the state, so an unmapped state keeps the previous
                // text.
                PaylevenTools.showPaymentProgressAnimation(getActivity(), mPaymentProgressStateView, paymentProgressState.name());
                String text = getProgressText(paymentProgressState);
                if (text != null) {
                    mReaderInstruction.setText(text);
                }
            }

            @Override
            public void showPaymentSuccessful() {
                mReaderInstruction.setText(getString(R.string.L10N_App_Processing));
            }


        };
        // Reads mFlowState, which injectArguments set above; the readers list comes from the flow
        // state.
        mAdyenPresenter = new AdyenCheckoutPresenter(adyenCheckoutUI, mFlowState.getReaders());

    }

    private void setUpActionBar() {
        // disable navigation up button
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_adyen_checkout, container, false);
        findViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter is attached on start and detached on stop, and the animation is reset to
        // the STARTED state each time the screen starts.
        mAdyenPresenter.onViewAttached();
        PaylevenTools.showPaymentProgressAnimation(getActivity(), mPaymentProgressStateView, PaymentProgressState.STARTED.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdyenPresenter.onViewResumed();
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdyenPresenter.onViewDetached();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String.format("onActivityResult() - Request Code %s - Result Code %s ", requestCode, resultCode);
        // Both Bluetooth enabling (1) and reader setup share this handling. RESULT_OK
        // clears the cancel state; any other result, including the user declining, backs out of
        // the screen.
        if (requestCode == 1 || requestCode == MiuraSetupActivity.REQUEST_MIURA_SETUP) {
            if (resultCode == Activity.RESULT_OK) {
                mAdyenPresenter.resetCancel();
            } else {
                getActivity().onBackPressed();
            }
        }
    }


    /**
     * STARTED maps to the same string that showPaymentStarting sets; any unlisted state returns
     * null, so the caller leaves the text unchanged.
     */
    private String getProgressText(PaymentProgressState paymentProgressState) {
        switch (paymentProgressState) {
            case REQUEST_PRESENT_CARD:
                return getString(R.string.sumup_checkout_present_card);
            case REQUEST_INSERT_CARD:
                return getString(R.string.sumup_checkout_insert_card);
            case REQUEST_SWIPE_CARD:
                return getString(R.string.L10N_CardCheckout_SwipeCard);
            case CARD_INSERTED:
                return getString(R.string.checkout_reading_card);
            case REQUEST_ENTER_PIN:
                return getString(R.string.sumup_checkout_enter_pin);
            case STARTED:
                return getString(R.string.sumup_checkout_in_progress);
            case PIN_ENTERED:
                return getString(R.string.sumup_checkout_pin_entered);
            default:
                return null;
        }
    }

    @Override
    public boolean handleOnBackPressed() {
        // Returning true makes the back press ignored while the presenter reports a running
        // transaction; otherwise the presenter is told to cancel with the backend and false lets
        // the back press go ahead.
        if (mAdyenPresenter.isTransactionRunning()) {
            return true;
        } else {
            mAdyenPresenter.setCancelWithBackend();
            return false;
        }
    }

    @Override
    public void handleActivityOnPause() {
        // Pause reaches the presenter through this hook rather than through the fragment's own
        // onPause.
        mAdyenPresenter.onViewPaused();
    }

    private void findViews(View view) {
        mPaymentProgressStateView = (ViewGroup) view.findViewById(R.id.container_animation);
        mStatusContainer = (LinearLayout) view.findViewById(R.id.container_status);
        mStatusImageView = (ImageView) view.findViewById(R.id.iv_status);
        mStatusTextView = (TextView) view.findViewById(R.id.tv_status);
        mReaderInstruction = (TextView) view.findViewById(R.id.reader_instruction);
        mCancelButton = (Button) view.findViewById(R.id.cancel_button);
        mRetryButton = (Button) view.findViewById(R.id.retry_button);
    }
}
