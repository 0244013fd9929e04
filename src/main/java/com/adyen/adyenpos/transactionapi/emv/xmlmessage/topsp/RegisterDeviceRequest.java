/*
 * Builds the SOAP envelope for a device registration request in the posregistration service
 * namespace, filling it from getters inherited from the superclass. It also produces a text
 * summary of those fields for logging. toXml streams the elements in a fixed order into a
 * StringWriter via XmlSerializer and then logs toLogString. The summary also covers hardware and
 * OS version, which the XML does not carry.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Supplies the XML and log output for the inherited registration fields and keeps only a log tag
 * of its own.
 */
public class RegisterDeviceRequest extends com.adyen.services.posregistration.RegisterDeviceRequest {

    /**
     * Resolves to "adyen-lib-RegisterDeviceRequest".
     */
    private static final String logTag = "adyen-lib-" + RegisterDeviceRequest.class.getSimpleName();

    /**
     * Creates the xml representation of this message.
     *
     * @return xml representation
     */
    public String toXml() {

        // Returned unchanged when serialization throws, so callers get an empty string instead of
        // a half-written envelope.
        String xml = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            // Starting the document must come before the first startTag; the XML declaration names
            // UTF-8 and standalone.
            serializer.startDocument("UTF-8", true);

            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");

            serializer.startTag("http://posregistration.services.adyen.com", "registerDevice");
            serializer.startTag("http://posregistration.services.adyen.com", "request");

            // The six elements from appId to terminalType are written without any check and in
            // this order; only terminalApiVersion is optional.
            serializer.startTag("http://posregistration.services.adyen.com", "appId");
            serializer.text(getAppId());
            serializer.endTag("http://posregistration.services.adyen.com", "appId");

            serializer.startTag("http://posregistration.services.adyen.com", "merchantAccount");
            serializer.text(getMerchantAccount());
            serializer.endTag("http://posregistration.services.adyen.com", "merchantAccount");

            serializer.startTag("http://posregistration.services.adyen.com", "terminalId");
            // The terminalId element takes its text from getMerchantId, and the log summary labels
            // that same value terminalId.
            serializer.text(getMerchantId());
            serializer.endTag("http://posregistration.services.adyen.com", "terminalId");

            serializer.startTag("http://posregistration.services.adyen.com", "terminalSerialNumber");
            serializer.text(getTerminalSerialNumber());
            serializer.endTag("http://posregistration.services.adyen.com", "terminalSerialNumber");

            serializer.startTag("http://posregistration.services.adyen.com", "terminalBrand");
            serializer.text(getTerminalBrand());
            serializer.endTag("http://posregistration.services.adyen.com", "terminalBrand");

            serializer.startTag("http://posregistration.services.adyen.com", "terminalType");
            serializer.text(getTerminalType());
            serializer.endTag("http://posregistration.services.adyen.com", "terminalType");

            // A null version drops the element, but an empty string still writes an empty
            // terminalApiVersion element.
            if (getTerminalApiVersion() != null) {
                serializer.startTag("http://posregistration.services.adyen.com", "terminalApiVersion");
                serializer.text(getTerminalApiVersion());
                serializer.endTag("http://posregistration.services.adyen.com", "terminalApiVersion");
            }

            serializer.endTag("http://posregistration.services.adyen.com", "request");
            serializer.endTag("http://posregistration.services.adyen.com", "registerDevice");

            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            serializer.endDocument();
            // Taken only after endDocument has flushed the closing Body and Envelope tags into the
            // writer.
            xml = writer.toString();
        } catch (Exception e) {
            // The exception is logged and swallowed, so the method still reaches the log call and
            // returns the empty string.
            LogDiagnose.logException(logTag, "", e, false);
        }
        XmlUtil.formatXml(xml);
        Log.i(logTag, toLogString());
        return xml;
    }

    /**
     * Concatenates each getter's value directly, so null values appear as "null". It also includes
     * getTerminalHardwareVersion and getTerminalOsVersion, which toXml does not serialize.
     */
    public String toLogString() {
        StringBuilder s = new StringBuilder();

        s.append("\n\nRegisterDeviceRequest\n");
        s.append("-----------------\n");
        s.append("merchantAccount       : " + getMerchantAccount() + "\n");
        s.append("appId      : " + getAppId() + "\n");
        s.append("terminalId: " + getMerchantId() + "\n");
        s.append("terminalType: " + getTerminalType() + "\n");
        s.append("terminalApiVersion: " + getTerminalApiVersion() + "\n");
        s.append("terminalSerialNumber: " + getTerminalSerialNumber() + "\n");
        s.append("terminalHardwareVersion: " + getTerminalHardwareVersion() + "\n");
        s.append("terminalOsVersion: " + getTerminalOsVersion() + "\n");
        s.append("-----------------\n");
        return s.toString();
    }
}
