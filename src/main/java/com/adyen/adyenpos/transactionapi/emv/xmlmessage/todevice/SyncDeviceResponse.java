/*
 * Builds a synchronise response either from a SOAP reply or from a JSON reply. fromXml copies the
 * request reference, error message, status and batch-sync list, then logs the summary. fromJson
 * reads only the "status" field and sets Successful when it equals "OK", leaving every other field
 * unset.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.SynchroniseResponse;
import com.adyen.util.Text;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class SyncDeviceResponse extends SynchroniseResponse {
    private static final String logTag = "adyen-lib-" + SyncDeviceResponse.class.getSimpleName();

    public static SyncDeviceResponse fromXml(String xml) {
        SyncDeviceResponse s = new SyncDeviceResponse();

        Document doc = (Document) XmlUtil.parseXml(xml);

        if (!Text.isEmpty(XmlUtil.getElementText(doc, "requestReference")))
            s.setRequestReference(XmlUtil.getElementText(doc, "requestReference"));
        else
            s.setRequestReference("");

        if (!Text.isEmpty(XmlUtil.getElementText(doc, "errorMessage")))
            s.setErrorMessage(XmlUtil.getElementText(doc, "errorMessage"));
        else
            s.setErrorMessage("");

        // The status text must match a SynchroniseStatus constant name exactly. Nothing catches
        // the IllegalArgumentException from valueOf, so an unknown status fails the whole fromXml
        // call.
        if (!Text.isEmpty(XmlUtil.getElementText(doc, "status")))
            s.setStatus(SynchroniseStatus.valueOf(XmlUtil.getElementText(doc, "status")));
        else
            s.setStatus(null);

        // The batch-sync node is handed over without a null check, so parseBatchSyncs also
        // receives the result of a lookup that finds no batchSyncList element.
        s.setBatchSyncs(BatchSync.parseBatchSyncs(XmlUtil.findNode(doc, "batchSyncList")));

        Log.i(logTag, s.summarise());
        return s;
    }

    public static SyncDeviceResponse fromJson(String json) {
        SyncDeviceResponse s = new SyncDeviceResponse();
        try {
            JSONObject jsonResponse = new JSONObject(json);
            // getString throws JSONException when "status" is missing. The catch below then
            // returns an object with no status set. Any value other than "OK" likewise leaves the
            // status unset.
            if ("OK".equals(jsonResponse.getString("status"))) {
                s.setStatus(SynchroniseStatus.Successful);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return s;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String summarise() {
        return (super.summarise());
    }
}
