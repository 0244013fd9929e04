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
        return read(xml, new LogSyncResponse());
    }

    /** Fills response from the status element; null for an empty or unreadable document. */
    static <T extends com.adyen.services.posregistersync.LogSyncResponse> T read(String xml, T response) {
        if (Text.isEmpty(xml)) {
            return null;
        }
        Document doc = (Document) XmlUtil.parseXml(xml);
        if (doc == null) {
            return null;
        }
        String status = XmlUtil.getElementText(doc, "status");
        if (LogSyncStatus.ACCEPTED.name().equalsIgnoreCase(status)) {
            response.setStatus(LogSyncStatus.ACCEPTED);
        }
        return response;
    }
}
