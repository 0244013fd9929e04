package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

/**
 * Reads the provider's answer to a log upload: its status element, ACCEPTED when taken.
 */
public class LogSyncResponse extends com.adyen.services.posregistersync.LogSyncResponse {

    /**
     * @return the answer, or null for an empty or unreadable document
     */
    public static LogSyncResponse parseXml(String xml) {
        if (Text.isEmpty(xml)) {
            return null;
        }
        Document doc = (Document) XmlUtil.parseXml(xml);
        if (doc == null) {
            return null;
        }
        LogSyncResponse response = new LogSyncResponse();
        String status = XmlUtil.getElementText(doc, "status");
        if (LogSyncStatus.ACCEPTED.name().equalsIgnoreCase(status)) {
            response.setStatus(LogSyncStatus.ACCEPTED);
        }
        return response;
    }
}
