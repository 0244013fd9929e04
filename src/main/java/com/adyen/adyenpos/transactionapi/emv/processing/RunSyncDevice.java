/*
 * Pushes pending data to a payment device and stores what the device returns. synchronise sends
 * either a JSON "pushconfig" body or an XML "synchronise" request, chosen by
 * DevicePreferences.isUseJson; the XML request is built in both cases. The payload is either a
 * generic config item passed by the caller or the terminal update stored for this terminal. On a
 * Successful status, storeSyncedData saves the returned batches and deletes the stored terminal
 * update when that update was what was sent. Failures come back as a response with Error status
 * and the exception message instead of as an exception.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.BatchSync;
import com.adyen.services.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronise pending data with the payment device.
 *
 */
public class RunSyncDevice
{
	private static final String logTag = "adyen-lib-" + RunSyncDevice.class.getSimpleName();

    public static SyncDeviceResponse synchronise(DeviceInfo deviceInfo, Context cxtApp) {
        // Passing no config item means returned batches are processed and the stored terminal
        // update is the payload.
        return synchronise(deviceInfo, cxtApp, null);
    }

	/**
	 * Process synchronisation of data between the POS and the payment device.
	 * 
	 * @param deviceInfo		Device information to process.
	 * @param cxtApp			Application context.
	 * @param genericConfigItem	Configuration item to send, or null.
	 * @return					Response from the synchronisation action.
	 */
    public static SyncDeviceResponse synchronise(DeviceInfo deviceInfo, Context cxtApp, GenericConfigData genericConfigItem) {
    	Log.i(logTag, "run SyncDevice started");
    	DevicePreferences devicePrefs = new DevicePreferences(cxtApp);
    	SyncDeviceRequest request = buildSyncRequest(deviceInfo, cxtApp, genericConfigItem);

    	SyncDeviceResponse result = null;
    	try {
    		// On the JSON path the caller's config item is never sent; only the terminal id and
    		// any stored terminal update go out.
    		if (devicePrefs.isUseJson()) {
    			result = SyncDeviceResponse.fromJson((String)RunJsonRequest.sendJsonRequest("pushconfig", buildPushConfigJson(cxtApp), deviceInfo, cxtApp, false));
    		} else {
        		result = SyncDeviceResponse.fromXml((String)RunSoapRequest.exchangeWithDevice("synchronise", request.toXml(), deviceInfo, cxtApp, false));
    		}

    		// updateSent is false only on the XML path when the config item has non-empty sync
    		// data, because then the secondary payload replaced the terminal update. For example,
    		// a 10-byte config item over XML keeps the stored update for a later sync.
    		boolean updateSent = devicePrefs.isUseJson() || genericConfigItem == null || genericConfigItem.getSyncData() == null || genericConfigItem.getSyncData().length == 0;
    		// An item whose sync data is empty still suppresses batch storage, even though the
    		// request then carried the terminal update.
    		storeSyncedData(cxtApp, result, genericConfigItem ==  null, updateSent); // batches are only processed when no generic config item is sent
    		
    	} catch (Exception e) {
    		LogDiagnose.logError(logTag, "ERROR: ", e, true);
    		// If the exception came after parsing, the parsed response is kept but its status is
    		// overwritten with Error.
    		if (result == null) {
    			result = new SyncDeviceResponse();
    		}
    		result.setStatus(SynchroniseResponse.SynchroniseStatus.Error);
    		result.setErrorMessage(Util.stripExceptionPrefix(e.getMessage()));
    	}
    	
    	Log.i(logTag, "run SyncDevice completed");
        return result;
    }

    private static void storeSyncedData(Context cxtApp, SyncDeviceResponse response, boolean processBatches, boolean updateSent) {
    	if(response != null && SynchroniseResponse.SynchroniseStatus.Successful == response.getStatus()) {
            LogDiagnose.logEvent(logTag, "Device synced", DiagnoseSyncRequest.EventType.TERMINAL_UPDATE_PUSHED_TO_DEVICE, true);
    		
    		String terminalId = new DevicePreferences(cxtApp).getTerminalId();
            // Batches are stored only when a terminal id is known. Batch bytes are turned into
            // text with the platform default charset.
            if (!Text.isEmpty(terminalId) && processBatches && response.getBatchSyncs() != null) {
                for (BatchSync batch : response.getBatchSyncs()) {
                    try {
                        // Each batch is stored on its own, so one failed insert is logged and the
                        // remaining batches are still stored.
                        SyncActionDAO.getInstance().insertBatch(terminalId, batch.getBatchId(), new String(batch.getBatchData()));
                    } catch(Exception e) {
                        Log.w(logTag, "could not store batch[" + terminalId + "/" + batch.getBatchId() + "]");
                        LogDiagnose.logError(logTag, "ERROR: ", e, true);
                    }
                }
            } else {
                Log.i(logTag, "Skipping batches processing or no batch no process");
            }
            // The pending terminal update is removed after a successful sync that sent it, whether or not
            // batches were stored, and even when terminalId is empty.
            if (updateSent) {
                SyncActionDAO.getInstance().deleteTerminalUpdate(terminalId);
            }
    	}
    }

    /**
     * The JSON body always holds terminalId, and it holds syncToTerminal only when a non-empty
     * update is stored. A JSONException is only printed, and the object built so far is returned.
     */
    private static JSONObject buildPushConfigJson(Context context) {
        JSONObject result = new JSONObject();
        String terminalId = new DevicePreferences(context).getTerminalId();

        TerminalUpdateItem updateItem = SyncActionDAO.getInstance().getTerminalUpdate(terminalId);

        try {
            result.put("terminalId", terminalId);
            if (updateItem != null && updateItem.getSyncData() != null && updateItem.getSyncData().length != 0) {
                Log.i(logTag, "terminalupdateitem found");
                result.put("syncToTerminal", new String(updateItem.getSyncData()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static SyncDeviceRequest buildSyncRequest(DeviceInfo deviceInfo, Context cxtApp, GenericConfigData genericConfigItem) {
    	Preferences prefs = new Preferences(cxtApp);
    	
    	String terminalId = new DevicePreferences(cxtApp).getTerminalId();

    	SyncDeviceRequest result = new SyncDeviceRequest();
    	// The merchant account is filled in only for a registered device; otherwise an empty
    	// string is sent.
    	if (deviceInfo != null && deviceInfo.isRegistered()) {
    	    result.setMerchantAccount(prefs.getDeviceMerchantCode());
    	} else {
    	    result.setMerchantAccount("");
    	}
    	result.setTerminalId(terminalId);

        if (genericConfigItem != null && genericConfigItem.getSyncData() != null && genericConfigItem.getSyncData().length > 0) {
            Log.i(logTag, String.format("Sending genericconfigdata version:%s installOrder:%s", genericConfigItem.getVersion(), genericConfigItem.getInstallOrder()));
            // A non-empty config item goes out as the secondary payload, with its install order as
            // the sequence number and its version as the sync token.
            result.setSecondaryPayload(genericConfigItem.getSyncData());
            result.setSequenceNumber(genericConfigItem.getInstallOrder());
            // The config item's own terminal id replaces the one from the preferences. The
            // terminal update lookup, however, uses the preference id.
            result.setTerminalId(genericConfigItem.getTerminalId());
            result.setSyncToken(genericConfigItem.getVersion());
        } else {
            Log.i(logTag, "no genericconfigdata found");
            TerminalUpdateItem updateItem = SyncActionDAO.getInstance().getTerminalUpdate(terminalId);
            if (updateItem != null && updateItem.getSyncData() != null && updateItem.getSyncData().length != 0) {
                Log.i(logTag, "terminalupdateitem found");
                // Without a config item, the stored terminal update becomes the primary payload.
                // If none is stored, no payload is set.
                result.setPayload(updateItem.getSyncData());
            }
        }
    	
    	return result;
    }
}
