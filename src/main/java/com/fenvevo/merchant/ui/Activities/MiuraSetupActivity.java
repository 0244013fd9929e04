/*
 * Hosts a setup flow for a terminal reached over Bluetooth, with each step shown as a fragment.
 * onSafeCreate builds a MiuraSetupDeviceUI whose callbacks swap fragments and send log markers to
 * the backend, then hands it to a MiuraSetupPresenter and calls init. The presenter drives the
 * flow through those callbacks. The activity routes the Bluetooth-enable result, back presses and
 * setup success back to the presenter, and within this class it closes only through the
 * finishSetup callback.
 */
package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fenvevo.adyen.MiuraTerminal;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.presenter.MiuraSetupPresenter;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.MiuraBtScanFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraDeviceNotFoundFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraPairedDeviceListFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraPairingConfirmationFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraRecoverableErrorFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraRegisterDeviceFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraUnrecoverableErrorFragment;
import com.fenvevo.merchant.util.LogUtils;

import icepick.Icepick;

import java.util.ArrayList;

import javax.inject.Inject;

public class MiuraSetupActivity extends SumUpBaseActivity {

    /**
     * Request code for callers that start this activity for a result; onSetupSuccessful reports
     * RESULT_OK to them.
     */
    public static final int REQUEST_MIURA_SETUP = 1002;

    public static final String EXTRA_IS_CALLED_FROM_CHECKOUT = "is_called_from_checkout";

    private MiuraSetupPresenter mMiuraSetupPresenter;

    @Inject
    EventTracker mTracker;

    /**
     * This static builder is distinct from Activity.getIntent(); onSafeCreate reads the flag back
     * through the latter.
     */
    public static Intent getIntent(Context context, boolean isCalledFromCheckout) {
        Intent intent = new Intent(context, MiuraSetupActivity.class);
        intent.putExtra(EXTRA_IS_CALLED_FROM_CHECKOUT, isCalledFromCheckout);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created
        // afterwards.
        setTheme(R.style.SumUpTheme_WithTranslucentActionBar);
        super.onCreate(savedInstanceState);
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // Restores Icepick-saved fields first; this pairs with saveInstanceState in
        // onSaveInstanceState.
        Icepick.restoreInstanceState(this, savedInstanceState);
        CoreState.Instance().inject(this);

        getSupportActionBar().hide();
        setTitle(null);

        setContentView(R.layout.fragment_container_transparent);

        MiuraSetupPresenter.MiuraSetupDeviceUI deviceUi = new MiuraSetupPresenter.MiuraSetupDeviceUI() {
            @Override
            public void showBluetoothScanRunning() {
                showSetupFragment(MiuraBtScanFragment.class.getName());
                LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#setup#scanning");
            }

            @Override
            public void requestBluetoothPermission() {
                // Uses request code 1, which onActivityResult checks for.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }

            @Override
            public void showSetupInProgress() {
                showSetupFragment(MiuraRegisterDeviceFragment.class.getName());
                LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#setup#register");
            }

            @Override
            public void showPairingOnTerminalRequested(MiuraTerminal.Type type) {
                fadeInFragment(MiuraPairingConfirmationFragment.newInstance(type));
                LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#setup#bonding_request");
            }

            @Override
            public void showSetupSuccessful() {
                showSetupFragment(MiuraConnectionSuccessFragment.class.getName());
                LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#setup#success");
            }

            @Override
            public void showNoDeviceFound() {
                showSetupFragment(MiuraDeviceNotFoundFragment.class.getName());
            }

            @Override
            public void showRecoverableError() {
                showSetupFragment(MiuraRecoverableErrorFragment.class.getName());
                LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#setup#recoverable_error");
            }

            @Override
            public void showUnrecoverableError() {
                showSetupFragment(MiuraUnrecoverableErrorFragment.class.getName());
                LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#setup#unrecoverable_error");
            }

            @Override
            public void showPairedDeviceList(ArrayList<MiuraTerminal> miuraTerminals) {
                fadeInFragment(MiuraPairedDeviceListFragment.newInstance(miuraTerminals));
            }

            @Override
            public void updatePairedDeviceList(ArrayList<MiuraTerminal> miuraTerminals) {
                // Valid only while the paired device list is on screen; any other fragment, or
                // none, throws IllegalStateException naming what was found.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof MiuraPairedDeviceListFragment) {
                    ((MiuraPairedDeviceListFragment) fragment).updateMiuraTerminals(miuraTerminals);
                } else {
                    throw new IllegalStateException("fragment at the wrong place at the wrong time: " + (fragment == null ? "none" : fragment.getClass().getName()));
                }
            }

            @Override
            public void finishSetup() {
                finish();
            }
        };

        // The no-argument getIntent is Activity's own, so the extras must be present, as the
        // static builder ensures. init starts the flow only after deviceUi exists.
        mMiuraSetupPresenter = new MiuraSetupPresenter(deviceUi, getIntent().getExtras().getBoolean(EXTRA_IS_CALLED_FROM_CHECKOUT));
        mMiuraSetupPresenter.init();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.screen("/miura_setup");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String.format("onActivityResult() - Request Code %s - Result Code %s ", requestCode, resultCode);

        // A granted request restarts the presenter's flow from init; a refusal goes through
        // onBackPressed, and so to the presenter's finish.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth enabled
                mMiuraSetupPresenter.init();
            } else {
                // User denied enabling Bluetooth
                onBackPressed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the presenter decides how the flow ends; finishSetup is the
        // callback that closes the activity.
        mMiuraSetupPresenter.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after the base state so that Icepick-annotated fields survive recreation.
        Icepick.saveInstanceState(this, outState);
    }

    public MiuraSetupPresenter getMiuraSetupPresenter() {
        return mMiuraSetupPresenter;
    }

    /**
     * RESULT_OK is set before the presenter finishes, so it is already in place if finishSetup
     * closes the activity.
     */
    public void onSetupSuccessful() {
        setResult(RESULT_OK);
        mMiuraSetupPresenter.finish();
    }

    private void showSetupFragment(String fragmentClassName) {
        // Fragments are created by class name through Fragment.instantiate, which uses their
        // no-argument constructors.
        fadeInFragment(Fragment.instantiate(this, fragmentClassName));
    }

}
