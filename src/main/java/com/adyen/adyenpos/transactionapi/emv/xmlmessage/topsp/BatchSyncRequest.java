/*
 * Serializes a batch-sync request into a SOAP envelope whose body carries a batchSync/request
 * element in the posregistersync service namespace, and renders the same fields as a plain-text
 * block for logging. The values come from getters inherited from the superclass, so callers fill
 * that object first and then call toXml. toXml writes through one XmlSerializer into a
 * StringWriter. Each time it runs it also logs the toLogString output, whether or not
 * serialization succeeded.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistersync.BatchSync;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Adds XML and log output to the inherited message fields and holds no state of its own beyond the
 * log tag.
 */
public class BatchSyncRequest extends com.adyen.services.posregistersync.BatchSyncRequest {

    /**
     * Built from the simple class name, so the tag is "adyen-lib-BatchSyncRequest".
     */
    private static final String logTag = "adyen-lib-" + BatchSyncRequest.class.getSimpleName();

    /**
     * Creates the xml representation of this message.
     *
     * @return xml representation
     */
    public String toXml() {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Stays empty unless every serializer call succeeds, so a failure anywhere makes the
        // method return an empty string rather than a partial document.
        String xml = "";

        try {
            serializer.setOutput(writer);
            // The document must be started before any tag is written; the second argument marks it
            // standalone in the XML declaration.
            serializer.startDocument("UTF-8", true);

            // Tags are opened with namespace URIs only and with no setPrefix call, so the
            // serializer chooses the prefixes in the output; the xsd and xsi declarations are
            // written as plain attributes.
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");

            serializer.startTag("http://posregistersync.services.adyen.com", "batchSync");
            serializer.startTag("http://posregistersync.services.adyen.com", "request");

            serializer.startTag("http://posregistersync.services.adyen.com", "posRegisterId");
            serializer.text(getPosRegisterId());
            serializer.endTag("http://posregistersync.services.adyen.com", "posRegisterId");

            // Only null leaves the list out; a non-null empty list still yields an empty
            // batchSyncList element.
            if (getBatchSyncList() != null) {
                serializer.startTag("http://posregistersync.services.adyen.com", "batchSyncList");

                for (BatchSync sync : getBatchSyncList()) {
                    serializer.startTag("http://posregistersync.services.adyen.com", "BatchSync");

                    serializer.startTag("http://posregistersync.services.adyen.com", "terminalId");
                    serializer.text(sync.getTerminalId());
                    serializer.endTag("http://posregistersync.services.adyen.com", "terminalId");

                    serializer.startTag("http://posregistersync.services.adyen.com", "batchId");
                    serializer.text(sync.getBatchId());
                    serializer.endTag("http://posregistersync.services.adyen.com", "batchId");

                    serializer.startTag("http://posregistersync.services.adyen.com", "syncToProcessorData");
                    // The processor data is wrapped in new String(...) and written as element
                    // text, which the serializer escapes where needed.
                    serializer.text(new String(sync.getSyncToProcessorData()));
                    serializer.endTag("http://posregistersync.services.adyen.com", "syncToProcessorData");

                    serializer.endTag("http://posregistersync.services.adyen.com", "BatchSync");
                }

                serializer.endTag("http://posregistersync.services.adyen.com", "batchSyncList");
            }

            serializer.endTag("http://posregistersync.services.adyen.com", "request");
            serializer.endTag("http://posregistersync.services.adyen.com", "batchSync");

            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            serializer.endDocument();
            // Read only after endDocument, which closes any open tags and flushes the output into
            // the writer.
            xml = writer.toString();
        } catch (Exception e) {
            LogDiagnose.logException(logTag, "", e, true);
        }
        XmlUtil.formatXml(xml);
        // Logs the field summary after serialization, including when serialization threw.
        Log.i(logTag, toLogString());
        return xml;
    }

    /**
     * Uses the same fields and the same null check on the list as toXml, but passes each
     * processor-data value through Util.truncateForLog before appending it.
     */
    public String toLogString() {
        StringBuilder s = new StringBuilder();

        s.append("\n\nBatchSyncRequest\n");
        s.append("----------------\n");
        s.append("posRegisterId       : " + getPosRegisterId() + "\n");

        if (getBatchSyncList() != null) {
            for (BatchSync sync : getBatchSyncList()) {
                s.append("BatchSync\n");
                s.append("terminalId         : " + sync.getTerminalId() + "\n");
                s.append("batchId            : " + sync.getBatchId() + "\n");
                s.append("syncToProcessorData: " + Util.truncateForLog(new String(sync.getSyncToProcessorData())) + "\n");
            }
        }
        return s.toString();
    }
}
