/*
 * Serializes the inherited diagnose-sync fields into a diagnoseSync SOAP envelope in the
 * posregistersync namespace. It also supplies the static element helper, which RunLogSync imports
 * for its own envelope. Enum fields are written by constant name and the other fields as their
 * strings, in a fixed order. Any exception during writing is logged, and toXml then returns "".
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;

import org.xmlpull.v1.XmlSerializer;

import java.io.StringWriter;

/**
 * Builds the SOAP envelope for the diagnoseSync call from the fields of the posregistersync
 * DiagnoseSyncRequest. Empty fields are left out.
 */
public class DiagnoseSyncRequest extends com.adyen.services.posregistersync.DiagnoseSyncRequest {

    private static final String logTag = "adyen-lib-" + DiagnoseSyncRequest.class.getSimpleName();
    private static final String NS = "http://posregistersync.services.adyen.com";

    /**
     * @return the xml, or "" when it could not be written
     */
    public String toXml() {
        // Stays "" unless every serializer step succeeds.
        String xml = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.startTag(NS, "diagnoseSync");
            serializer.startTag(NS, "request");
            // eventType and platform are enums, so name() gives the constant's name; a null enum
            // passes null, and element() then skips the tag.
            element(serializer, "eventType", getEventType() != null ? getEventType().name() : null);
            element(serializer, "message", getMessage());
            // eventTime and the fields after it are passed through unchanged as strings.
            element(serializer, "eventTime", getEventTime());
            element(serializer, "platform", getPlatform() != null ? getPlatform().name() : null);
            element(serializer, "deviceId", getDeviceId());
            element(serializer, "posRegisterName", getPosRegisterName());
            element(serializer, "appName", getAppName());
            element(serializer, "appVersion", getAppVersion());
            element(serializer, "severity", getSeverity());
            element(serializer, "osVersion", getOsVersion());
            element(serializer, "deviceModel", getDeviceModel());
            element(serializer, "transactionId", getTransactionId());
            serializer.endTag(NS, "request");
            serializer.endTag(NS, "diagnoseSync");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.endDocument();
            xml = writer.toString();
        } catch (Exception e) {
            // The failure is logged but not rethrown, so xml keeps its initial "".
            LogDiagnose.logException(logTag, "", e, false);
        }
        XmlUtil.formatXml(xml);
        // %s prints each value's toString, and "null" when a field is unset; this runs even after
        // a failed serialization.
        Log.i(logTag, String.format("DiagnoseSyncRequest [eventType=%s, eventTime=%s]", getEventType(), getEventTime()));
        return xml;
    }

    /** Writes the element in the sync namespace; a null or empty value is left out. */
    public static void element(XmlSerializer serializer, String name, String value) throws java.io.IOException {
        // An empty string is treated like null: a message of "" writes no message element at all,
        // while a single space is written as an element.
        if (value != null && value.length() > 0) {
            serializer.startTag(NS, name);
            serializer.text(value);
            serializer.endTag(NS, name);
        }
    }
}
