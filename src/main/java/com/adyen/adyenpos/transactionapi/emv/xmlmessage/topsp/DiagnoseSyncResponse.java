package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

/**
 * Reads the provider's answer to a diagnose event: its status element, ACCEPTED when taken.
 */
public class DiagnoseSyncResponse extends com.adyen.services.posregistersync.DiagnoseSyncResponse {

    /**
     * @return the answer, or null for an empty or unreadable document
     */
    public static DiagnoseSyncResponse parseXml(String xml) {
        return LogSyncResponse.read(xml, new DiagnoseSyncResponse());
    }
}
