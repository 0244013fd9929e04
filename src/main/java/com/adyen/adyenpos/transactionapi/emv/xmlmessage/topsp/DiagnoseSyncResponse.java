package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

/**
 * Reads the provider's answer to a diagnose event: its status element, ACCEPTED when taken.
 */
public class DiagnoseSyncResponse extends com.adyen.services.posregistersync.DiagnoseSyncResponse {

    /**
     * @return the answer, or null for an empty or unreadable document
     */
    public static DiagnoseSyncResponse parseXml(String xml) {
        if (Text.isEmpty(xml)) {
            return null;
        }
        Document doc = (Document) XmlUtil.parseXml(xml);
        if (doc == null) {
            return null;
        }
        DiagnoseSyncResponse response = new DiagnoseSyncResponse();
        String status = XmlUtil.getElementText(doc, "status");
        if (LogSyncStatus.ACCEPTED.name().equalsIgnoreCase(status)) {
            response.setStatus(LogSyncStatus.ACCEPTED);
        }
        return response;
    }
}
