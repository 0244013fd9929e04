/*
 * Pushes generic terminal configuration updates to a payment device one install order at a time,
 * driven by alarms that restart this service. A start intent carries a terminal id, a target
 * version and a check flag. With the flag set, checkConfigUpdateAvailable picks the newest stored
 * config version for the device's brand and model and may schedule a run for it. Without the flag,
 * each run sends the next install order and, on success, schedules the following one a second
 * later. Progress lives in DevicePreferences and is shared between runs: the last successful
 * install order, a failure counter capped by MAX_FAILURES, and brand/model counts. Every follow-up
 * run is set through scheduleNextUpdate, which replaces any alarm still pending for this service.
 */
package com.adyen.adyenpos.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.DeviceData;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.util.Text;

import java.io.IOException;
import java.util.List;

public class TerminalConfigUpdateIntentService extends IntentService {
    private static final String tag = "adyen-lib-" + TerminalConfigUpdateIntentService.class.getSimpleName();
    public static final String CURRENT_TERMINAL_ID = "currentTerminalId";
    public static final String VERSION = "version";
    public static final String CHECK_CONFIG_UPDATE_AVAILABLE = "checkConfigUpdateAvailable";
    /**
     * Failure ceiling: once the stored counter reaches 5, the next run resets it to 0 and ends
     * without setting another alarm, so the push stops until some other start intent arrives.
     */
    private static final int MAX_FAILURES = 5;
    /**
     * Baseline that every candidate must be newer than in checkConfigUpdateAvailable; it is given
     * the device's integrator and PSP parts before any comparison.
     */
    private static final String ADYEN_V1_0P0 = "adyen-v1_0p0";

    public TerminalConfigUpdateIntentService() {
        super("AdyenService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Util.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... data) {
                try {
                    AdyenLibraryInterface library = LibraryReal.getLib();
                    boolean checkConfigUpdateAvailable = intent.getBooleanExtra(CHECK_CONFIG_UPDATE_AVAILABLE, false);
                    String currentTerminalId = intent.getStringExtra(CURRENT_TERMINAL_ID);
                    String version = intent.getStringExtra(VERSION);
                    // Work runs only when the library exists and is idle, with no transaction,
                    // registration or discovery in progress; otherwise the else branch retries the
                    // same request 15 seconds later.
                    if (library != null && !library.isTransactionRunning() && !library.isDeviceRegistrationRunning()
                            && !library.isDiscovering()) {
                        DevicePreferences preferences = new DevicePreferences(TerminalConfigUpdateIntentService.this);
                        Log.i(tag, "Silent process woke up");
                        try {
                            DeviceData deviceData = preferences.getDeviceData();

                            // Intent and stored terminal ids must match, ignoring case; a missing
                            // id or one for another terminal ends the run quietly with nothing
                            // rescheduled.
                            if (currentTerminalId != null && currentTerminalId.equalsIgnoreCase(deviceData.getTerminalId())) {
                                int currentInstallOrder = preferences.getCurrentInstallOrder();
                                int lastSuccessfullInstallOrder = preferences.getLastSuccessfullInstallOrder();
                                int currentFailureCounter = preferences.getFailureCounter();
                                // With MAX_FAILURES at 5, counters 0 to 4 proceed; at 5 the else
                                // branch resets the counter and stops.
                                if (currentFailureCounter < MAX_FAILURES) {
                                    if (checkConfigUpdateAvailable) {
                                        checkConfigUpdateAvailable(deviceData);
                                    } else {
                                        // A null version means no push chain is active and the
                                        // else branch only logs; a version here means a chain is
                                        // under way.
                                        if (version != null) {
                                            int installOrder;
                                            // check if there's genericConfigUpdates already stored
                                            if (lastSuccessfullInstallOrder != 0) {
                                                // Example: a last successful order of 3 makes this
                                                // run fetch order 4. When none was recorded, the
                                                // current install order plus one is used, and with
                                                // neither set the push starts at 1.
                                                installOrder = lastSuccessfullInstallOrder + 1;
                                                Log.i(tag, String.format("Last successfull install order: %s, brand:%s, version:%s", lastSuccessfullInstallOrder, deviceData.getBrand(), version));
                                            } else if (currentInstallOrder != 0) {
                                                installOrder = currentInstallOrder + 1;
                                                Log.i(tag, String.format("Last successfull install order: %s, brand:%s, version:%s", currentInstallOrder, deviceData.getBrand(), version));
                                            } else {
                                                installOrder = 1;
                                                LogDiagnose.logEvent(tag, String.format("It seems this is the fist Generic config update to send to device. Install order: %s, brand:%s, version:%s", installOrder, deviceData.getBrand(), version), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE, true);
                                            }
                                            // Brand and model are joined with no separator, the
                                            // same key that checkConfigUpdateAvailable uses and
                                            // that stored config items are compared against.
                                            String brandModel = String.format("%s%s", deviceData.getBrand(), deviceData.getModel());
                                            // The install order is passed as a string, so 4
                                            // becomes "4". A null result means no entry exists for
                                            // that order, which ends the chain in the else branch.
                                            GenericConfigData genericConfigData = SyncActionDAO.getInstance().getConfigData(brandModel, version, Integer.toString(installOrder));
                                            if (genericConfigData != null) {
                                                genericConfigData.setTerminalId(currentTerminalId);
                                                try {
                                                    Log.i(tag, String.format("Generic config update found to send to device install order: %s, brand:%s, version:%s", genericConfigData.getInstallOrder(), genericConfigData.getBrandModel(), genericConfigData.getVersion()));
                                                    SyncDeviceResponse response = RunSyncDevice.synchronise(library.getDefaultDeviceInfo(), TerminalConfigUpdateIntentService.this, genericConfigData);
                                                    if (response != null && response.getStatus() == SynchroniseResponse.SynchroniseStatus.Successful) {
                                                        LogDiagnose.logEvent(tag, String.format("Generic config update succesfully sent to device install order: %s, brand:%s, version:%s", genericConfigData.getInstallOrder(), genericConfigData.getBrandModel(), genericConfigData.getVersion()), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE, true);
                                                        // On success the order is recorded, so the next run,
                                                        // set one second later, fetches installOrder + 1;
                                                        // the failure counter and the brand/model counts are
                                                        // cleared.
                                                        preferences.setLastSuccessfullInstallOrder(installOrder);
                                                        preferences.setFailureCounter(0); // resets failure counter
                                                        preferences.setBrandModelCount(0);
                                                        preferences.setBrandModelVersionCount(0);

                                                        scheduleNextUpdate(currentTerminalId, version, false, 1);
                                                    } else {
                                                        // A lost connection triggers a reconnect and device
                                                        // identification before the failure is counted and
                                                        // retried below.
                                                        if (response != null && "No connection available".equalsIgnoreCase(response.getErrorMessage())) {
                                                            try {
                                                                library.connectDevice();
                                                                preferences.setBrandModelCount(0);
                                                                RunIdentifyPaymentDevice.identifyPaymentDevice(library.getDefaultDeviceInfo(), TerminalConfigUpdateIntentService.this, true);
                                                            } catch (IOException e) {
                                                                LogDiagnose.logError(tag, "", e, true);
                                                            }
                                                        } else if (response != null && "Validation of the TerminalConfigUpdate failed.".equalsIgnoreCase(response.getErrorMessage())) {
                                                            // A validation failure re-identifies the device and
                                                            // clears progress. Because
                                                            // cleanSilentProcessVariables zeroes the counter
                                                            // first, the increment below leaves it at 1. The
                                                            // retry then starts again from the current install
                                                            // order plus one, or from 1.
                                                            preferences.setBrandModelCount(0);
                                                            RunIdentifyPaymentDevice.identifyPaymentDevice(library.getDefaultDeviceInfo(), TerminalConfigUpdateIntentService.this, true);
                                                            cleanSilentProcessVariables(preferences);
                                                        }
                                                        // Any unsuccessful response, including a null one,
                                                        // counts one failure and retries the same install
                                                        // order 15 seconds later; after five such failures
                                                        // the counter check above stops the chain.
                                                        int failureCounter = preferences.getFailureCounter() + 1;
                                                        preferences.setFailureCounter(failureCounter); // increase failure counter
                                                        LogDiagnose.logEvent(tag, String.format("Generic config update FAILED[%s] to sent to device install order: %s, brand:%s, version:%s \n %s", failureCounter, genericConfigData.getInstallOrder(), genericConfigData.getBrandModel(), genericConfigData.getVersion(), response != null ? response.getErrorMessage() : null), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE, true);
                                                        scheduleNextUpdate(currentTerminalId, version, false, 15);
                                                    }
                                                } catch (Exception e) {
                                                    // An exception while sending is handled like a
                                                    // failed response: it is counted and retried in 15
                                                    // seconds.
                                                    int failureCounter = preferences.getFailureCounter() + 1;
                                                    preferences.setFailureCounter(failureCounter); // increase failure counter
                                                    LogDiagnose.logEvent(tag, String.format("Generic config update FAILED[%s] to sent to device install order: %s, brand:%s, version:%s \n Exception:%s", failureCounter, genericConfigData.getInstallOrder(), genericConfigData.getBrandModel(), genericConfigData.getVersion(), e.getMessage()), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE, true);
                                                    scheduleNextUpdate(currentTerminalId, version, false, 15);
                                                }
                                            } else {
                                                // No entry for this order means every entry of the
                                                // version has been sent, or none existed; progress
                                                // is cleared and no further alarm is set.
                                                cleanSilentProcessVariables(preferences);
                                                LogDiagnose.logEvent(tag, String.format("No Generic config update found to send to device, install order:%s", installOrder), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PUSHED_TO_DEVICE, true);
                                                Log.i(tag, "Silent process probably finished!!");
                                            }
                                        } else {
                                            Log.i(tag, "It seems we already have Silent process running ... no need to started again");
                                        }
                                    }
                                } else {
                                    Log.i(tag, "Silent process max failures reached ... going sleep");
                                    // Resetting here gives a later start intent a fresh set of
                                    // five attempts.
                                    preferences.setFailureCounter(0); // resets failure counter
                                }
                            }
                        } catch (Exception e) {
                            // Errors outside the send block, such as reading device data, are
                            // counted but not rescheduled, so the chain stops until another start
                            // intent arrives.
                            int failureCounter = preferences.getFailureCounter() + 1;
                            preferences.setFailureCounter(failureCounter); // increase failure counter
                            Log.i(tag, String.format("Silent process FAILED[%s]", failureCounter));
                            LogDiagnose.logError(tag, "", e, true);
                        }
                    } else {
                        if (currentTerminalId != null) {
                            Log.i(tag, "Silent unable to work because terminal is busy or disconnected");
                            // The check flag and version are carried over unchanged, so the
                            // retried run does the same work.
                            scheduleNextUpdate(currentTerminalId, version, checkConfigUpdateAvailable, 15);
                        }
                    }

                    Log.i(tag, "Silent process going sleep");
                } catch (Exception e) {
                    LogDiagnose.logError(tag, "", e, true);
                }
                return null;
            }
        });
    }

    /**
     * Clears the failure counter and the last successful install order, so the next push chain
     * starts from the current install order plus one, or from 1 when that is also 0.
     */
    private void cleanSilentProcessVariables(DevicePreferences preferences) {
        preferences.setFailureCounter(0); // resets failure counter
        preferences.setLastSuccessfullInstallOrder(0); // resets LastSuccessfullInstallOrder
    }

    /**
     * Every reschedule uses request code 0 and the same target class. The PendingIntent is
     * therefore shared, FLAG_UPDATE_CURRENT swaps in the new extras, and AlarmManager.set replaces
     * any alarm still pending, so at most one follow-up run is queued. The interval is in seconds:
     * 15 gives now + 15000 ms, and RTC_WAKEUP wakes the device when the alarm fires.
     */
    private void scheduleNextUpdate(String currentTerminalId, String version, boolean checkConfigUpdateAvailable, int interval) {
        Intent intent = new Intent(TerminalConfigUpdateIntentService.this, getClass());
        intent.putExtra(CURRENT_TERMINAL_ID, currentTerminalId);
        intent.putExtra(VERSION, version);
        intent.putExtra(CHECK_CONFIG_UPDATE_AVAILABLE, checkConfigUpdateAvailable);
        PendingIntent pIntent = PendingIntent.getService(TerminalConfigUpdateIntentService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long time = System.currentTimeMillis() + 1000L * interval;
        Log.i(tag, String.format("Silent process reschedulled in %s seconds", interval));
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pIntent);
    }

    /**
     * Decides whether the device needs a generic config upgrade and, if so, starts a push chain by
     * scheduling a run with the chosen version and the check flag off. It returns early when a
     * standing-by version differs from the current one and either a complete set of its entries is
     * stored or partial counts are recorded. Otherwise it scans every stored config item for the
     * best candidate.
     */
    private void checkConfigUpdateAvailable(final DeviceData deviceData) {
        String brandModel = String.format("%s%s", deviceData.getBrand(), deviceData.getModel());
        ApplicationVersionPaymentDevice currentDeviceVersion = new ApplicationVersionPaymentDevice(deviceData.getApiVersion());
        ApplicationVersionPaymentDevice upgradeStandingBy = new ApplicationVersionPaymentDevice(ADYEN_V1_0P0);
        upgradeStandingBy.setIntegrator(currentDeviceVersion.getIntegrator());
        upgradeStandingBy.setPsp(currentDeviceVersion.getPsp());

        // An API version that cannot be parsed completely skips the whole check.
        if (currentDeviceVersion.isComplete()) {
            // Devices whose second version level is below 30 are left alone: level 29 is skipped
            // and level 30 proceeds.
            if (currentDeviceVersion.getVersionLevel2() < 30) {
                Log.i(tag, String.format("device api version[%s] smaller than 30, skipping the upgrade process", currentDeviceVersion.getVersionString()));
            } else {
                ApplicationVersionPaymentDevice upgradeVersionConditionalStandingBy = null;
                if (!Text.isEmpty(deviceData.getStandingByVersion())) {
                    upgradeVersionConditionalStandingBy = new ApplicationVersionPaymentDevice(deviceData.getStandingByVersion());
                }
                // A standing-by version equal to the current one, or no standing-by version at
                // all, clears progress in the else branch and falls through to the scan.
                if (upgradeVersionConditionalStandingBy != null && !currentDeviceVersion.equals(upgradeVersionConditionalStandingBy)) {
                    int brandModelCount = deviceData.getBrandModelCount();
                    int brandModelVersionCount = deviceData.getBrandModelVersionCount();
                    int countData = SyncActionDAO.getInstance().countConfigData(brandModel, upgradeVersionConditionalStandingBy.getVersionString());
                    // Example: 12 stored entries for the standing-by version, with a recorded
                    // brand/model count of 12 or of 0, count as a complete upgrade on board, and
                    // the method returns. Twelve entries with a recorded count of 7 fall through
                    // to the partial check.
                    if(countData > 0 && (countData == brandModelCount || brandModelCount == 0)){
//                        just ignoring partial updates that are already on board to be sent to device
                        Log.i(tag, String.format("device [%s] has a COMPLETE upgrade to version[%s] available on board", deviceData.getDeviceName(), upgradeVersionConditionalStandingBy.getVersionString()));
                        cleanSilentProcessVariables(new DevicePreferences(this));
                        return;
                    } else if(brandModelCount > 0 && brandModelVersionCount > 0){
//                        just scheduling a new attempt of the silent process
                        Log.i(tag, String.format("device [%s] has a PARTIAL upgrade to version[%s] available on board", deviceData.getDeviceName(), upgradeVersionConditionalStandingBy.getVersionString()));
                        // When both brand/model and version counts are recorded, the push for the
                        // standing-by version resumes one second later.
                        scheduleNextUpdate(deviceData.getTerminalId(), upgradeVersionConditionalStandingBy.getVersionString(), false, 1);
                        return;
                    }
                } else {
                    cleanSilentProcessVariables(new DevicePreferences(this));
                }
                Log.i(tag, String.format("device [%s] has brand[%s], model[%s] and API version[%s]", deviceData.getDeviceName(), deviceData.getBrand(), deviceData.getModel(), deviceData.getApiVersion()));
                int upgradeCount = 0;
                List<ExistingGenericConfigItem> existingConfigItems = SyncActionDAO.getInstance().getExistingConfigItems();
                if (existingConfigItems != null && existingConfigItems.size() > 0) {
                    for (ExistingGenericConfigItem configItem : existingConfigItems) {
                        Log.i(tag, String.format("evaluating existing configuration brandModel=%s, version=%s", configItem.getBrandModel(), configItem.getVersion()));
                        ApplicationVersionPaymentDevice genericConfigApplicationVersion = new ApplicationVersionPaymentDevice(configItem.getVersion());
                        if (brandModel.equalsIgnoreCase(configItem.getBrandModel())) {
                            Log.i(tag, String.format("brandModel[%s] matches", brandModel));
                            // A candidate must beat the device version and the best candidate so
                            // far, which starts as the v1_0p0 baseline, and must not be older than
                            // a standing-by version. The best is replaced on each accept, so the
                            // newest matching version wins whatever the list order: version A
                            // followed by an older B keeps A.
                            boolean newerThanCurrentDeviceVersion = genericConfigApplicationVersion.isNewerThan(currentDeviceVersion);
                            boolean newerThanOtherUpgradeCandidate = genericConfigApplicationVersion.isNewerThan(upgradeStandingBy);
                            boolean newerOrEqualsToUpgradeStandingBy = upgradeVersionConditionalStandingBy != null ?
                                    genericConfigApplicationVersion.isNewerThan(upgradeVersionConditionalStandingBy) || genericConfigApplicationVersion.equals(upgradeVersionConditionalStandingBy) : true;
                            boolean standingByDifferentFromCurrent = upgradeVersionConditionalStandingBy == null ?
                                    !currentDeviceVersion.equals(upgradeVersionConditionalStandingBy) : true;
                            if (newerThanCurrentDeviceVersion && newerThanOtherUpgradeCandidate && newerOrEqualsToUpgradeStandingBy && standingByDifferentFromCurrent) {
                                Log.i(tag, String.format("upgrade candidate %s found", genericConfigApplicationVersion.getVersionString()));
                                // upgradeCount holds only the entry count of the most recently
                                // accepted candidate, overwritten on each accept.
                                upgradeCount = SyncActionDAO.getInstance().countConfigData(configItem.getBrandModel(), configItem.getVersion());
                                upgradeStandingBy = genericConfigApplicationVersion;
                            } else {
                                Log.i(tag, String.format("config version %s skipped, not applicable [newerThanDevice:%s, newerThanOtherUpgradeCandidate:%s, newerOrEqualsToUpgradeStandingBy:%s, standingByDifferentFromCurrent:%s]", genericConfigApplicationVersion.getVersionString(),
                                        newerThanCurrentDeviceVersion, newerThanOtherUpgradeCandidate, newerOrEqualsToUpgradeStandingBy, standingByDifferentFromCurrent));
                            }
                        } else {
                            Log.i(tag, String.format("config version %s skipped, brandModel's don't match", genericConfigApplicationVersion.getVersionString()));
                        }
                    }
                }
                // Zero entries or no accepted candidate means no upgrade. Otherwise the
                // brand/model counts are cleared and the push chain starts one second later at the
                // chosen version.
                if (upgradeCount > 0) {
                    LogDiagnose.logInfo(tag, String.format("upgrade v%dp%d available with %d entries for device %s", upgradeStandingBy.getVersionLevel2(), upgradeStandingBy.getVersionLevel3(), upgradeCount, deviceData.getDeviceName()), true);
                    // force sending complete geN upgrade
                    Log.i(tag, String.format("starting genericConfigUpdate sending for device=%s", deviceData.getDeviceId()));
                    DevicePreferences preferences = new DevicePreferences(TerminalConfigUpdateIntentService.this);
                    preferences.setBrandModelCount(0);
                    preferences.setBrandModelVersionCount(0);
                    scheduleNextUpdate(deviceData.getTerminalId(), upgradeStandingBy.getVersionString(), false, 1);
                } else {
                    Log.i(tag, String.format("completed, NO upgrade available for device %s with API version v%dp%d", deviceData.getDeviceName(), currentDeviceVersion.getVersionLevel2(), currentDeviceVersion.getVersionLevel3()));
                }
            }
        } else {
            Log.i(tag, "device does currently contain a valid or recognizable apiVersion, skipping the upgrade process");
        }
    }
}
