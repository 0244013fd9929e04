/*
 * Adds toXml to the posregister StatusTenderRequest, writing a statusTender SOAP envelope in the
 * posregister namespace. The envelope carries the inherited merchant account, terminal id and
 * tender reference. Serialization goes through an XmlPull serializer into a StringWriter. The
 * inherited describe() text is logged at debug level after each call.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;

import org.xmlpull.v1.XmlSerializer;

import java.io.StringWriter;

public class StatusTenderRequest extends com.adyen.services.posregister.StatusTenderRequest {
    private static final String logTag = "adyen-lib-" + StatusTenderRequest.class.getSimpleName();

    /**
     * Returns "" if serialization throws; the error is logged rather than rethrown.
     */
    public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Starts as "" so that a failed serialization returns an empty string.
        String request = "";
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.startTag("http://posregister.services.adyen.com", "statusTender");
            serializer.startTag("http://posregister.services.adyen.com", "request");

            // All three fields are written in a fixed order, and none is skipped when empty,
            // unlike the sync builders that use element().
            serializer.startTag("http://posregister.services.adyen.com", "merchantAccount");
            serializer.text(getMerchantAccount());
            serializer.endTag("http://posregister.services.adyen.com", "merchantAccount");

            serializer.startTag("http://posregister.services.adyen.com", "terminalId");
            serializer.text(getTerminalId());
            serializer.endTag("http://posregister.services.adyen.com", "terminalId");

            serializer.startTag("http://posregister.services.adyen.com", "tenderReference");
            serializer.text(getTenderReference());
            serializer.endTag("http://posregister.services.adyen.com", "tenderReference");

            serializer.endTag("http://posregister.services.adyen.com", "request");
            serializer.endTag("http://posregister.services.adyen.com", "statusTender");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.endDocument();
            // Set only when endDocument completes without an exception.
            request = writer.toString();
        } catch (Exception e) {
            // Logged and not rethrown; the caller sees "" instead of an exception.
            LogDiagnose.logException(logTag, "", e, false);
        }
        // describe() comes from the parent class and is logged whether or not serialization
        // succeeded.
        Log.d(logTag, describe());
        return request;
    }
}
