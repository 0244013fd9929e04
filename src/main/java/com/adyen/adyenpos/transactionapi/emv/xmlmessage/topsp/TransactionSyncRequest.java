/*
 * Serializes a transaction-sync request into a SOAP envelope holding a transactionSync/request
 * body in the posregistersync namespace. It writes one TransactionItem per entry of the inherited
 * transaction list and builds a text summary for logs. toXml writes through an XmlSerializer into
 * a StringWriter and afterwards logs toLogString. If any exception occurs, the method logs it and
 * returns an empty string.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistersync.TransactionItem;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Adds XML and log output to the inherited transaction list and register id, keeping only a log
 * tag itself.
 */
public class TransactionSyncRequest extends com.adyen.services.posregistersync.TransactionSyncRequest {

    /**
     * Resolves to "adyen-lib-TransactionSyncRequest".
     */
    private static final String logTag = "adyen-lib-" + TransactionSyncRequest.class.getSimpleName();

    /**
     * Creates the xml representation of this message.
     *
     * @return xml representation
     */
    public String toXml() {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Assigned only once the whole envelope has been written, so any failure leaves the return
        // value empty.
        String xml = "";

        try {
            serializer.setOutput(writer);
            // The document must be started before any tag is emitted; the declaration names UTF-8
            // and marks the document standalone.
            serializer.startDocument("UTF-8", true);

            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");

            serializer.startTag("http://posregistersync.services.adyen.com", "transactionSync");
            serializer.startTag("http://posregistersync.services.adyen.com", "request");

            serializer.startTag("http://posregistersync.services.adyen.com", "posRegisterId");
            serializer.text(getPosRegisterId());
            serializer.endTag("http://posregistersync.services.adyen.com", "posRegisterId");

            // A null list leaves out transactionList, while an empty list yields the element with
            // no children.
            if (getTransactionList() != null) {

                serializer.startTag("http://posregistersync.services.adyen.com", "transactionList");

                // Each item writes terminalId, batchId, transactionId and transactionData in this
                // fixed order, with no checks on the values.
                for (TransactionItem item : getTransactionList()) {

                    serializer.startTag("http://posregistersync.services.adyen.com", "TransactionItem");

                    serializer.startTag("http://posregistersync.services.adyen.com", "terminalId");
                    serializer.text(item.getTerminalId());
                    serializer.endTag("http://posregistersync.services.adyen.com", "terminalId");

                    serializer.startTag("http://posregistersync.services.adyen.com", "batchId");
                    serializer.text(item.getBatchId());
                    serializer.endTag("http://posregistersync.services.adyen.com", "batchId");

                    serializer.startTag("http://posregistersync.services.adyen.com", "transactionId");
                    serializer.text(item.getTransactionId());
                    serializer.endTag("http://posregistersync.services.adyen.com", "transactionId");

                    serializer.startTag("http://posregistersync.services.adyen.com", "transactionData");
                    // The transaction data is converted with new String(...) and written as text,
                    // which the serializer escapes where needed.
                    serializer.text(new String(item.getTransactionData()));
                    serializer.endTag("http://posregistersync.services.adyen.com", "transactionData");

                    serializer.endTag("http://posregistersync.services.adyen.com", "TransactionItem");
                }

                serializer.endTag("http://posregistersync.services.adyen.com", "transactionList");
            }

            serializer.endTag("http://posregistersync.services.adyen.com", "request");
            serializer.endTag("http://posregistersync.services.adyen.com", "transactionSync");

            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            serializer.endDocument();
            // Captured after endDocument has flushed the closing tags into the writer.
            xml = writer.toString();
        } catch (Exception e) {
            // The exception is swallowed after logging, so control still reaches the summary log
            // and the return.
            LogDiagnose.logException(logTag, "", e, false);
        }
        XmlUtil.formatXml(xml);
        // The summary is logged on success and on failure alike.
        Log.i(logTag, toLogString());
        return xml;
    }

    /**
     * Follows toXml's layout and null check, but passes each transaction's data through
     * Util.truncateForLog before appending it.
     */
    public String toLogString() {
        StringBuilder s = new StringBuilder();

        s.append("\n\nTransactionSyncRequest\n");
        s.append("----------------------\n");
        s.append("posRegisterId       : " + getPosRegisterId() + "\n");

        if (getTransactionList() != null) {
            for (TransactionItem item : getTransactionList()) {
                s.append("TransactionItem\n");
                s.append("terminalId     : " + item.getTerminalId() + "\n");
                s.append("batchId        : " + item.getBatchId() + "\n");
                s.append("transactionId  : " + item.getTransactionId() + "\n");
                s.append("TransactionData: " + Util.truncateForLog(new String(item.getTransactionData())) + "\n");
            }
        }
        return s.toString();
    }
}
