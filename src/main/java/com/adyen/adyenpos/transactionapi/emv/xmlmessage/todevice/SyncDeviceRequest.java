/*
 * Serializes a synchronise request into a SOAP envelope string with the XmlPull XmlSerializer and
 * logs a summary of it. The merchant account and terminal id are always written. The two byte
 * payloads, the sync token, the sequence number and the total count become elements only when they
 * are non-null, non-empty or non-zero. A serializer failure is logged and turned into an empty
 * return value instead of an exception. toLogString prints the same fields, with payload lengths
 * and truncated payload text.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.SynchroniseRequest;
import com.adyen.util.Text;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SyncDeviceRequest extends SynchroniseRequest {
    private static final String logTag = "adyen-lib-" + SyncDeviceRequest.class.getSimpleName();


    public String toXml() {
        // Each call builds a fresh serializer and writer, so toXml keeps no state between calls
        // and can be called again after the fields change.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String request = "";
        try {
            serializer.setOutput(writer);
            // Passing true as the standalone flag makes the XML declaration carry standalone="yes"
            // along with the UTF-8 encoding.
            serializer.startDocument("UTF-8", true);

            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            // The xsd and xsi declarations are written as plain attributes on the envelope. No
            // element built below uses either prefix.
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

            //Body
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");

            //Synchronise

            serializer.startTag("http://posregister.services.adyen.com", "synchronise");

            //Synchronise Request

            serializer.startTag("http://posregister.services.adyen.com", "request");

            //Merchant Account

            serializer.startTag("http://posregister.services.adyen.com", "merchantAccount");
            serializer.text(getMerchantAccount());
            serializer.endTag("http://posregister.services.adyen.com", "merchantAccount");

            //Terminal Id

            serializer.startTag("http://posregister.services.adyen.com", "terminalId");
            serializer.text(getTerminalId());
            serializer.endTag("http://posregister.services.adyen.com", "terminalId");

            //Sync to Terminal

            if (getPayload() != null) {
                serializer.startTag("http://posregister.services.adyen.com", "syncToTerminal");
                // The byte payload becomes text through new String(bytes), which uses the platform
                // default charset. The serializer then escapes that text as element content.
                serializer.text(new String(getPayload()));
                serializer.endTag("http://posregister.services.adyen.com", "syncToTerminal");
            }

            //Config update version

            if (!Text.isEmpty(getSyncToken())) {
                serializer.startTag("http://posregister.services.adyen.com", "terminalConfigUpdateVersion");
                // The sync token is sent under the terminalConfigUpdateVersion element name, and
                // only when Text.isEmpty says it has content.
                serializer.text(getSyncToken());
                serializer.endTag("http://posregister.services.adyen.com", "terminalConfigUpdateVersion");
            }

            //Install order

            if (getSequenceNumber() != 0) {
                serializer.startTag("http://posregister.services.adyen.com", "terminalConfigUpdateInstallOrder");
                // Zero means "not set" for both counters, so a real value of 0 is omitted just
                // like an unset one. For example, part 3 of 5 writes an install order of 3 and a
                // total length of 5.
                serializer.text(Integer.toString(getSequenceNumber()));
                serializer.endTag("http://posregister.services.adyen.com", "terminalConfigUpdateInstallOrder");
            }

            //Total length

            if (getTotalCount() != 0) {
                serializer.startTag("http://posregister.services.adyen.com", "terminalConfigUpdateTotalLength");
                serializer.text(Integer.toString(getTotalCount()));
                serializer.endTag("http://posregister.services.adyen.com", "terminalConfigUpdateTotalLength");
            }

            //Config update

            if (getSecondaryPayload() != null) {
                serializer.startTag("http://posregister.services.adyen.com", "terminalConfigUpdate");
                // The secondary payload is converted the same way as the first payload, through
                // the default charset.
                serializer.text(new String(getSecondaryPayload()));
                serializer.endTag("http://posregister.services.adyen.com", "terminalConfigUpdate");
            }

            //End of Synchronise Request

            serializer.endTag("http://posregister.services.adyen.com", "request");

            //End of Synchronise

            serializer.endTag("http://posregister.services.adyen.com", "synchronise");

            //End of Body

            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");

            //End of Envelope

            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            serializer.endDocument();
            // request is assigned only after endDocument succeeds. If the serializer throws
            // part-way, the method returns the empty string rather than a truncated envelope.
            request = writer.toString();
        } catch (Exception e) {
            LogDiagnose.logError(logTag, "", e, true);
        }
        XmlUtil.formatXml(request);
        // The summary is logged even when serialization failed, so the log still shows the field
        // values of a request whose XML is empty.
        Log.i(logTag, toLogString());
        return request;
    }

    /**
     * A missing payload prints an empty length and empty text. An unset sync token prints as
     * "null", and zero counters print as 0. Payload lengths are byte counts, not character counts.
     */
    public String toLogString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nSyncDeviceRequest\n");
        sb.append("---------------------\n");
        sb.append("merchantAccount     : ").append(getMerchantAccount()).append("\n");
        sb.append("terminalId          : ").append(getTerminalId()).append("\n");

        sb.append("syncToTerminal length      : ").append((getPayload() != null) ? getPayload().length : "").append("\n");
        sb.append("syncToTerminal      : ").append((getPayload() != null) ? Util.truncateForLog(new String(getPayload())) : "").append("\n");

        sb.append("terminalConfigUpdate length      : ").append((getSecondaryPayload() != null) ? getSecondaryPayload().length : "").append("\n");
        sb.append("terminalConfigUpdate: ").append((getSecondaryPayload() != null) ? Util.truncateForLog(new String(getSecondaryPayload())) : "").append("\n");

        sb.append("terminalConfigUpdateVersion          : ").append(getSyncToken()).append("\n");
        sb.append("terminalConfigUpdateInstallOrder          : ").append(getSequenceNumber()).append("\n");
        sb.append("terminalConfigUpdateTotalLength          : ").append(getTotalCount()).append("\n");
        return (sb.toString());
    }
}
