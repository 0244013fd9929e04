/*
 * Exchanges a syncAction message with the sync web service and carries out what it asks. The two
 * public entry points differ only in whether a batch id or a transaction id is set on the request.
 * Both include the sync credentials, scope "ALL", the pending sync items from SyncActionDAO and,
 * on newer terminal API versions, the config items already held. When the reply parses and has an
 * empty sync token, processResponse handles it in a fixed order. First, batches are deleted
 * locally or submitted through RunBatchSync and RunTransactionSync. Second, terminal updates are
 * stored. Third, generic config items are stored on a background task. Exceptions are logged, and
 * the parsed reply, or null, is returned.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.BatchSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TransactionSyncRequest;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregistersync.BatchSync;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.services.posregistersync.GenericConfigData;
import com.adyen.services.posregistersync.SyncActionItem;
import com.adyen.services.posregistersync.TerminalUpdateItem;
import com.adyen.services.posregistersync.TransactionItem;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * Synchronise process information with the PSP Sync webservice.
 */
public class RunSyncAction {
    private static final String logTag = "adyen-lib-" + RunSyncAction.class.getSimpleName();

    /**
     * Sync with the PSP Sync webservice but only for specific batch information.
     *
     * @param cxtApp  Application context
     * @param batchId Batch identifier
     * @return        Result of the synchronisation.
     */
    public static SyncActionResponse runSyncAction(final Context cxtApp, final String batchId) {
        // Here batchId is set and transactionId is null. The order of the Context and String
        // parameters is the only thing that tells the two overloads apart.
        return sendRequest(buildRequest(cxtApp, batchId, null), cxtApp);
    }

    /**
     * Synchronise information manually with the PSP Sync web service.
     *
     * @param transactionId     Manually force this transaction identifier.
     * @param cxtApp            Application context.
     * @return                  Result of the synchronisation.
     */
    public static SyncActionResponse runSyncAction(final String transactionId, final Context cxtApp) {
        // This is the mirror of the overload above: transactionId is set and batchId is null.
        return sendRequest(buildRequest(cxtApp, null, transactionId), cxtApp);
    }

    private static SyncActionResponse sendRequest(SyncActionRequest request, Context context) {
        Log.i(logTag, "run SyncAction started");
        SyncActionResponse result = null;
        try {
            Object response = RunSoapRequest.exchangeWithSyncService("syncAction", request.toXml(), context);
            result = SyncActionResponse.fromXml((String)response);
            // Processing happens only for a reply with an empty sync token. A reply that carries a
            // token is returned untouched.
            if (result != null && Text.isEmpty(result.getSyncToken())) {
                processResponse(result, context);
            }
        } catch (Exception e) {
            // This catch also covers exceptions thrown while processing. In that case the
            // already-parsed result is still returned even though processing stopped partway.
            LogDiagnose.logError(logTag, "", e, false);
        }
        Log.i(logTag, "run SyncAction completed");
        return result;
    }
    
    private static SyncActionRequest buildRequest(Context context, String batchId, String transactionId) {
        SyncActionRequest result = new SyncActionRequest();
        
        result.setSyncCredentials(new DevicePreferences(context).getSyncCredentials());
        result.setBatchId(batchId);
        result.setTransactionId(transactionId);
        result.setSyncScope("ALL");
        result.setSyncItems(SyncActionDAO.getInstance().getSyncItems());

        // Existing config items are sent only when version level 2 of the stored terminal API
        // version is 30 or higher. For example, level 29 leaves the field unset on the request.
        if (new ApplicationVersionPaymentDevice(new DevicePreferences(context).getTerminalApiVersion()).getVersionLevel2() >= 30) {
            result.setExistingConfigItems(buildExistingConfigItems());
        }
        
        return result;
    }
    
    /**
     * The method starts from the DAO's stored config items and appends one item per known device
     * version, holding that version's brand model and version string. A list is created only if
     * the DAO returned null and at least one version exists, so the result is null when both
     * sources are empty.
     */
    private static List<ExistingGenericConfigItem> buildExistingConfigItems() {
        List<ExistingGenericConfigItem> result = SyncActionDAO.getInstance().getExistingConfigItems();
        List<ApplicationVersionPaymentDevice> deviceVersions = SyncActionDAO.getInstance().getDeviceVersions();
        if (deviceVersions != null && deviceVersions.size() > 0) {
            for (ApplicationVersionPaymentDevice deviceVersion : deviceVersions) {
                ExistingGenericConfigItem item = new ExistingGenericConfigItem();
                item.setBrandModel(deviceVersion.getBrandModel());
                item.setVersion(deviceVersion.getVersionString());
                if (result == null) {
                    result = new ArrayList<ExistingGenericConfigItem>();
                }
                result.add(item);
                Log.i(logTag, String.format("added entry for brandModel=%s and version=%s", deviceVersion.getBrandModel(), deviceVersion.getVersionString()));
            }
        }
        return result;
    }

    private static void processResponse(final SyncActionResponse response, final Context context) {
        // Batches are handled first. Their submissions run through RunBatchSync and
        // RunTransactionSync before terminal updates and config items are stored.
        processBatches(response, context);
        processApplicationUpdates(response);
        processConfigurationUpdates(response);
    }

    private static void processBatches(final SyncActionResponse response, final Context context) {
        Log.i(logTag, "process batches started");
        List<BatchSync> submitBatches = new ArrayList<BatchSync>();
        List<TransactionItem> submitTransactions = new ArrayList<TransactionItem>();
        
        if (response != null && response.getActionItems() != null && response.getActionItems().size() > 0) {
            for (SyncActionItem actionItem : response.getActionItems()) {
                // Only DELETE and SUBMIT actions are handled. Any other action value falls through
                // the switch and is ignored.
                switch (actionItem.getAction()) {
                case DELETE:
                    Log.i(logTag, "DELETE batch " + actionItem.getTerminalId() + "/" + actionItem.getBatchId());
                    // Both the batch and its transactions are removed for the same terminal and
                    // batch pair.
                    deleteBatches(actionItem.getTerminalId(), actionItem.getBatchId());
                    deleteTransactions(actionItem.getTerminalId(), actionItem.getBatchId());
                    break;

                case SUBMIT:
                    Log.i(logTag, "SUBMIT batch " + actionItem.getTerminalId() + "/" + actionItem.getBatchId());
                    // A batch missing from the DAO is simply not added. Its stored transactions
                    // are still collected below, independently of the batch.
                    BatchSync batch = SyncActionDAO.getInstance().getBatch(actionItem.getTerminalId(), actionItem.getBatchId());
                    if (batch != null) {
                        submitBatches.add(batch);
                        Log.i(logTag, "batch[" + actionItem.getTerminalId() + "/" + actionItem.getBatchId() + "] added tot he list");
                    }

                    for (TransactionItem transactionItem : SyncActionDAO.getInstance().getTransactionsForBatch(actionItem.getTerminalId(), actionItem.getBatchId())) {
                        if (transactionItem != null) {
                            submitTransactions.add(transactionItem);
                            Log.i(logTag, "transaction[" + actionItem.getTerminalId() + "/" + actionItem.getBatchId() + "/" + transactionItem.getTransactionId() + "] added tot he list");
                        }
                    }
                    
                    break;
                }
            }
        }
        
        // Everything collected is sent together after the loop. For example, two SUBMIT items with
        // 3 and 2 stored transactions give one batch request holding 2 batches and one transaction
        // request holding 5 transactions. Batches are always submitted before transactions.
        if (submitBatches != null && submitBatches.size() > 0) {
            submitBatches(submitBatches, context);
        }
        if (submitTransactions != null && submitTransactions.size() > 0) {
            submitTransactions(submitTransactions, context);
        }
        Log.i(logTag, "process batches completed");
    }
    
    private static void processApplicationUpdates(final SyncActionResponse response) {
        Log.i(logTag, "process application updates started");
        if (response != null && response.getTerminalUpdates() != null && response.getTerminalUpdates().size() > 0) {
            for (TerminalUpdateItem item : response.getTerminalUpdates()) {
                // Each terminal update is reported as a diagnostic event and then stored, to be
                // pushed to the device later by RunSyncDevice.
                LogDiagnose.reportEvent(logTag, String.format("terminal update received for terminal %s", item.getTerminalId()), DiagnoseSyncRequest.EventType.TERMINAL_UPDATE_RECEIVED_FROM_PSP, false);
                SyncActionDAO.getInstance().insertTerminalUpdate(item);
            }
        }
        Log.i(logTag, "process application updates completed");
    }

    private static void processConfigurationUpdates(final SyncActionResponse response) {
        Log.i(logTag, "process configuration updates started");
        if (response != null && response.getGenericConfigItems() != null && response.getGenericConfigItems().size() > 0) {
            LogDiagnose.logEvent(logTag, String.format("Received Generic Config List: %s items", response.getGenericConfigItems().size()), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_RECEIVED_FROM_PSP, false);
            // The inserts run on a background task. This method, and with it sendRequest, can
            // return before any config item has been stored.
            Util.executeTask(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    for (GenericConfigData item: response.getGenericConfigItems()) {
                        SyncActionDAO.getInstance().insertConfigData(item);
                    }

                    return null;
                }
            });
        }
        Log.i(logTag, "process configuration updates completed");
    }

    private static void submitBatches(final List<BatchSync> batches, final Context context) {
        Log.i(logTag, "submit batches started");
        BatchSyncRequest request = new BatchSyncRequest();
        // Each submission builds its own request carrying fresh sync credentials.
        request.setSyncCredentials(new DevicePreferences(context).getSyncCredentials());
        request.setBatches(batches);
        RunBatchSync.execute(request, context);
        Log.i(logTag, "submit batches completed");
    }
    
    private static void submitTransactions(final List<TransactionItem> transactions, final Context context) {
        Log.i(logTag, "submit transactions started");
        TransactionSyncRequest request = new TransactionSyncRequest();
        request.setSyncCredentials(new DevicePreferences(context).getSyncCredentials());
        request.setTransactions(transactions);
        RunTransactionSync.execute(request, context);
        Log.i(logTag, "submit transactions completed");
    }

    private static void deleteBatches(String terminalId, String batchId) {
        Log.i(logTag, "delete batches [" + terminalId + "/" + batchId + "] started");
        // The DAO takes batchId before terminalId, the reverse of this method's parameter order.
        SyncActionDAO.getInstance().deleteBatch(batchId, terminalId);
        Log.i(logTag, "delete batches completed");
    }

    private static void deleteTransactions(String terminalId, String batchId) {
        Log.i(logTag, "delete transactions [" + terminalId + "/" + batchId + "] started");
        // The same reversed argument order applies to the transaction delete.
        SyncActionDAO.getInstance().deleteTransactionsByBatch(batchId, terminalId);
        Log.i(logTag, "delete transactions completed");
    }
}
