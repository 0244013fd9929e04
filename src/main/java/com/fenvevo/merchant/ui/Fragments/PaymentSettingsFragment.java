/*
 * Lets the merchant switch cash, mobile and card reader payments on or off and pick a checkout
 * preference from a list. Each toggle change or row choice sends a details update through
 * mUserModel.sendUserDetailsUpdate with an UpdateSettingsHandler tagged by a HandlerType. On
 * success the handler refreshes the reader list or starts the matching reader setup activity; on
 * error it resets the control from the model. ToggleCheckCheckedListener refuses to turn off the
 * last enabled method, and listeners are detached around programmatic state changes so those
 * changes send no request. A setup activity returning RESULT_OK finishes the hosting activity.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.Models.FeatureSetting;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Adapters.PaymentSettingAdapter;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PaymentSettingsFragment extends Fragment {
    @Inject UserModel mUserModel;
    @Inject ReaderLibManager mReaderLibManager;
    @Inject AdyenLibManager mAdyenLibManager;

    /**
     * Created in initAdapter and read by the UpdateSettingsHandler callbacks, which therefore
     * assume onCreateView has already run.
     */
    private PaymentSettingAdapter mAdapter;
    /**
     * Kept as fields so that a failed update can reset each toggle from the model's value.
     */
    private CompoundButton mCashToggle, mMobileToggle, mReaderToggle;
    private ListView mReadersList;

    /**
     * Injects in the constructor so the three fields are set before onCreateView reads mUserModel.
     */
    public PaymentSettingsFragment() {
        CoreState.Instance().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_settings, container, false);

        FeatureSetting cashSetting = mUserModel.getCashPaymentFeatureSetting();
        FeatureSetting mobileSetting = mUserModel.getMobilePaymentFeatureSetting();

        FeatureSetting readerSetting = mUserModel.getReaderPaymentFeatureSetting();

        // Hide toggles which can't be interacted with
        view.findViewById(R.id.cash_payment_container).setVisibility(getVisibilityFromFeatureSetting(cashSetting));
        view.findViewById(R.id.mobile_payment_container).setVisibility(getVisibilityFromFeatureSetting(mobileSetting));
        view.findViewById(R.id.reader_payment_container).setVisibility(getVisibilityFromFeatureSetting(readerSetting));


        mReadersList = (ListView) view.findViewById(R.id.list_payment_types);

        // The list shows only when the reader setting is exactly ON; a changeable but OFF reader
        // setting keeps its toggle visible but hides the list.
        mReadersList.setVisibility(readerSetting == FeatureSetting.ON ? View.VISIBLE : View.GONE);

        if (!mobileSetting.isChangeAllowed() && !cashSetting.isChangeAllowed()) {
            // No need to allow reduction of offered payment options
            view.findViewById(R.id.reader_toggle_container).setVisibility(View.GONE);
        }

        mCashToggle = (CompoundButton) view.findViewById(R.id.cash_payment_toggle);
        // The checked state is set before the listener is attached, so restoring the saved value
        // does not send an update request.
        mCashToggle.setChecked(isSettingOn(cashSetting));
        mCashToggle.setOnCheckedChangeListener(new ToggleCheckCheckedListener
                ("cash_payment", HandlerType.CASH_TOGGLE));

        mMobileToggle = (CompoundButton) view.findViewById(R.id.mobile_payment_toggle);
        mMobileToggle.setChecked(isSettingOn(mobileSetting));
        mMobileToggle.setOnCheckedChangeListener(new ToggleCheckCheckedListener
                ("mobile_payment", HandlerType.MOBILE_TOGGLE));

        mReaderToggle = (CompoundButton) view.findViewById(R.id.reader_payment_toggle);
        mReaderToggle.setChecked(isSettingOn(readerSetting));
        mReaderToggle.setOnCheckedChangeListener(new ToggleCheckCheckedListener
                ("reader_payment", HandlerType.READER_TOGGLE));

        // Must follow the lookup of mReadersList, which initAdapter uses.
        initAdapter();

        return view;
    }

    private void initAdapter() {
        final List<CheckoutPreference> preferences = mUserModel.getCheckoutPreferences();
        final int selectedCheckoutPreferenceId = mUserModel.getSelectedCheckoutPreferenceId();

        mAdapter = new PaymentSettingAdapter(getActivity(),
                preferences,
                selectedCheckoutPreferenceId);

        mReadersList.setAdapter(mAdapter);
        // Checks the row that the adapter found for the selected preference id.
        mReadersList.setItemChecked(mAdapter.getSelectedIndex(), true);

        // Choosing another preference sends a change request, and its success starts that reader's
        // setup. Tapping the already selected row sends nothing and reopens setup for the reader
        // it includes, checked in the order shown. A preference that includes none of the three
        // readers starts no setup.
        mReadersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's row id is taken as the checkout preference id and narrowed to int.
                final int newCheckoutPreferenceId = (int) id;

                if (newCheckoutPreferenceId != mUserModel.getSelectedCheckoutPreferenceId()) {
                    mUserModel.sendUserDetailsUpdate(
                            rpcActionUpdateDetails.changeCheckoutPreference(newCheckoutPreferenceId),
                            new UpdateSettingsHandler(HandlerType.READER_CHANGE));
                } else {
                    // selected the same payment method
                    if (preferences.get(position).includesPinPlusGmx()) {
                        startPinPlusGmxSetup();
                    } else if (preferences.get(position).includesPinPlusAir()) {
                        startPinPlusAirSetup();
                    } else if (preferences.get(position).includesMiuraAdyenReader()) {
                        startMiuraSetup();
                    }
                }
            }
        });
    }

    private void startMiuraSetup() {
        // The request code lets onActivityResult recognise this setup's result.
        startActivityForResult(MiuraSetupActivity.getIntent(getActivity(), false), MiuraSetupActivity.REQUEST_MIURA_SETUP);
    }

    private void startPinPlusAirSetup() {
        // The connection mode is read from the stored user preferences each time setup starts.
        startActivityForResult(PinPlusSetupActivity.getIntent(getActivity(), ReaderType.PINPLUS_AIR,
                CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode()),
                PinPlusSetupActivity.REQUEST_PINPLUS_SETUP);
    }

    private void startPinPlusGmxSetup() {
        ConnectionMode connectionMode = CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode();
        startActivityForResult(PinPlusSetupActivity.getIntent(getActivity(),
                                       ReaderType.PINPLUS_GMX,
                                       connectionMode),
                               PinPlusSetupActivity.REQUEST_PINPLUS_SETUP);

    }

    /**
     * Controls the user may not change are removed from the layout entirely (GONE), not just made
     * invisible.
     */
    private int getVisibilityFromFeatureSetting(FeatureSetting setting) {
        return (setting.isChangeAllowed() ? View.VISIBLE : View.GONE);
    }

    /**
     * Only ON counts; any other FeatureSetting value reads as off.
     */
    private boolean isSettingOn(FeatureSetting setting) {
        return (setting == FeatureSetting.ON);
    }

    /**
     * Removes the listener, sets the state, then attaches a new listener with the same name and
     * type. A programmatic reset therefore triggers neither an update request nor the last-method
     * check.
     */
    private void setCheckedWithoutListener(CompoundButton toggle, boolean checked,
                                           String settingName, HandlerType handlerType) {
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(new ToggleCheckCheckedListener(settingName, handlerType));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two setup request codes with RESULT_OK finish the activity; a cancelled setup
        // leaves this screen open.
        if ((requestCode == PinPlusSetupActivity.REQUEST_PINPLUS_SETUP
                || requestCode == MiuraSetupActivity.REQUEST_MIURA_SETUP) && resultCode == Activity.RESULT_OK) {
            // Setup was completed, so close the hosting activity
            getActivity().finish();
        }
    }

    // Enums & helper classes

    private enum HandlerType {
        /**
         * Tells the shared response handler which control started the request, and so which view
         * to refresh or roll back.
         */
        READER_CHANGE, READER_TOGGLE, CASH_TOGGLE, MOBILE_TOGGLE
    }

    /*package*/ class UpdateSettingsHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails> {

        /**
         * Fixed at construction; selects the branch in both onSuccess and onError.
         */
        private final HandlerType mHandlerType;

        UpdateSettingsHandler(Dialog progressIndicator, HandlerType handlerType) {
            super(progressIndicator);
            mHandlerType = handlerType;
        }

        /**
         * Builds the processing dialog from getActivity at the moment the request is sent.
         */
        UpdateSettingsHandler(HandlerType handlerType) {
            super(ProgressDialogHelper.getProcessingDialog(getActivity()));
            mHandlerType = handlerType;
        }

        /**
         * Only the reader toggle and the preference change need follow-up work on success; the
         * cash and mobile toggles already show the new state.
         */
        @Override
        public void onSuccess(rpcEventGetDetails eventGetDetails) {
            switch (mHandlerType) {
                case READER_TOGGLE:
                    // Reads the setting back from the model instead of the toggle, so the list
                    // follows the value the model holds after the response.
                    boolean isReaderTurnedOn = isSettingOn(mUserModel.getReaderPaymentFeatureSetting());
                    mReadersList.setVisibility(isReaderTurnedOn ? View.VISIBLE : View.GONE);
                    break;

                case READER_CHANGE:
                    // Rebuilds the rows from the model and rechecks the selected one, so the list
                    // matches the new selection.
                    mAdapter.update(mUserModel.getCheckoutPreferences(),
                            mUserModel.getSelectedCheckoutPreferenceId());

                    mReadersList.setItemChecked(mAdapter.getSelectedIndex(), true);
                    // setup new reader
                    mReaderLibManager.clearHotPlugListener();
                    CheckoutPreference newSelectedPreference = mUserModel.getSelectedCheckoutPreference();

                    // Hot-plug listening is reinstalled only for the GMX reader in CABLE mode and
                    // for preferences with none of the three readers. For example, GMX in any
                    // other mode, Air, or the third reader type leaves it cleared.
                    if (newSelectedPreference.includesPinPlusGmx()) {
                        if (CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode()
                                == ConnectionMode.CABLE) {
                            mReaderLibManager.installHotPlugListener();
                        }
                        startPinPlusGmxSetup();
                    } else if (newSelectedPreference.includesPinPlusAir()) {
                        startPinPlusAirSetup();
                    } else if (newSelectedPreference.includesMiuraAdyenReader()) {
                        startMiuraSetup();
                    } else {
                        mReaderLibManager.installHotPlugListener();
                    }

                    // Runs on every branch, including after a setup activity has been requested.
                    mReaderLibManager.forgetDevice();
                    break;

                default:
                    // Nothing needs to be done
                    break;
            }
        }

        @Override
        public void onError(rpcEvent event) {
            // Puts the control back to the value the model still holds, so the screen does not
            // show a change that was not confirmed.
            switch (mHandlerType) {
                case READER_TOGGLE:
                    // Goes through setCheckedWithoutListener so the rollback does not send another
                    // update.
                    setCheckedWithoutListener(mReaderToggle,
                            isSettingOn(mUserModel.getReaderPaymentFeatureSetting()),
                            "reader_payment", HandlerType.READER_TOGGLE);
                    break;

                case CASH_TOGGLE:
                    setCheckedWithoutListener(mCashToggle,
                            isSettingOn(mUserModel.getCashPaymentFeatureSetting()),
                            "cash_payment", HandlerType.CASH_TOGGLE);
                    break;

                case MOBILE_TOGGLE:
                    setCheckedWithoutListener(mMobileToggle,
                            isSettingOn(mUserModel.getMobilePaymentFeatureSetting()),
                            "mobile_payment", HandlerType.MOBILE_TOGGLE);
                    break;

                case READER_CHANGE:
                    // Rebuilds and rechecks the list from the model's selection, undoing the row
                    // the user tapped.
                    mAdapter.update(mUserModel.getCheckoutPreferences(),
                            mUserModel.getSelectedCheckoutPreferenceId());
                    mReadersList.setItemChecked(mAdapter.getSelectedIndex(), true);
                    break;

                default:
                    // Don't need to do anything
                    break;
            }
        }
    }

    /**
     * One instance per toggle, carrying the setting name sent to the server and the HandlerType
     * for the response.
     */
    private class ToggleCheckCheckedListener implements CompoundButton.OnCheckedChangeListener {
        private final HandlerType mHandlerType;
        private final String mSettingName;

        public ToggleCheckCheckedListener(String settingName, HandlerType handlerType) {
            mSettingName = settingName;
            mHandlerType = handlerType;
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            // The enum name, ON or OFF, is sent as the new value string.
            final FeatureSetting desiredSetting = (isChecked ? FeatureSetting.ON : FeatureSetting.OFF);

            List<FeatureSetting> otherSettings = getOtherSettings();

            if (isOnePaymentMethodSelected(isChecked, otherSettings)) {
                // OK, at least one payment method stays enabled
                mUserModel.sendUserDetailsUpdate(
                        rpcActionUpdateDetails.changeFeatureSetting(mSettingName, desiredSetting.name()),
                        new UpdateSettingsHandler(mHandlerType));
            } else {
                // User trying to turn off the last available payment method
                showPaymentMethodRequiredError(buttonView);
            }

        }

        /**
         * Collects the model's values for the two payment methods other than this toggle's; for
         * READER_TOGGLE it returns mobile then cash.
         */
        private List<FeatureSetting> getOtherSettings() {
            List<FeatureSetting> otherSettings = new ArrayList<>();

            if (mHandlerType != HandlerType.READER_TOGGLE) {
                otherSettings.add(mUserModel.getReaderPaymentFeatureSetting());
            }
            if (mHandlerType != HandlerType.MOBILE_TOGGLE) {
                otherSettings.add(mUserModel.getMobilePaymentFeatureSetting());
            }
            if (mHandlerType != HandlerType.CASH_TOGGLE) {
                otherSettings.add(mUserModel.getCashPaymentFeatureSetting());
            }

            return otherSettings;
        }

        /**
         * Returns true when switching on, or when any other method is ON. For example, switching
         * cash off with reader OFF and mobile ON returns true; with both OFF it returns false.
         * Methods the user may not change still count.
         */
        private boolean isOnePaymentMethodSelected(boolean isChecked, List<FeatureSetting> otherSettings) {
            if (isChecked) return true;
            for (FeatureSetting fs : otherSettings) {
                if (fs == FeatureSetting.ON) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Shows the error; its button dismisses the dialog and turns the toggle back on.
         */
        private void showPaymentMethodRequiredError(final CompoundButton compoundButton) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error_payment_method_required)
                    .setMessage(R.string.error_payment_method_required_desc)
                    .setPositiveButton(R.string.sumup_dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Detaches this listener while restoring the check, so turning the
                            // toggle back on sends no request, then reattaches the same instance.
                            compoundButton.setOnCheckedChangeListener(null);
                            compoundButton.setChecked(true);
                            compoundButton.setOnCheckedChangeListener(ToggleCheckCheckedListener.this);
                        }
                    })
                    .show();
        }
    }

}
