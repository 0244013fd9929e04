/*
 * Builds the SOAP registerApp request for the registration service from two values set beforehand:
 * the merchant account and the app's configured name. toSoapXml writes the envelope with an
 * XmlPull serializer into a StringWriter and returns it as a string. A value that was never set is
 * written as an empty element rather than left out. getAppId exposes the configured name as this
 * RegisterRequest's id.
 */
package com.adyen.adyenpos.registrationapi;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistration.RegisterRequest;

import org.xmlpull.v1.XmlSerializer;

import java.io.StringWriter;

/**
 * The registerApp call: registers this app, under its configured name, for a merchant account.
 */
public class RegisterAppRequest implements RegisterRequest {
    private static final String logTag = "adyen-lib-" + RegisterAppRequest.class.getSimpleName();

    /**
     * Both fields stay null until their setters run; toSoapXml then writes them as empty text.
     */
    private String deviceMerchantCode;
    private String appConfiguredName;

    public void setDeviceMerchantCode(String deviceMerchantCode) {
        this.deviceMerchantCode = deviceMerchantCode;
    }

    public void setAppConfiguredName(String appConfiguredName) {
        this.appConfiguredName = appConfiguredName;
    }

    /** @return the configured name the app registers under */
    @Override
    public String getAppId() {
        return appConfiguredName;
    }

    /**
     * @return the SOAP envelope, or "" when it could not be written
     */
    public String toSoapXml() {
        String xml = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone set to yes.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            // The xsd and xsi namespaces are declared as literal attributes on Envelope instead of
            // through serializer prefixes.
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.startTag("http://posregistration.services.adyen.com", "registerApp");
            serializer.startTag("http://posregistration.services.adyen.com", "request");

            serializer.startTag("http://posregistration.services.adyen.com", "appConfiguredName");
            // Null is turned into "", so the appConfiguredName element is always present; an unset
            // name gives an element with no text.
            serializer.text(appConfiguredName != null ? appConfiguredName : "");
            serializer.endTag("http://posregistration.services.adyen.com", "appConfiguredName");

            serializer.startTag("http://posregistration.services.adyen.com", "merchantAccount");
            // The merchantAccount element carries the device merchant code, and is empty when that
            // code is unset.
            serializer.text(deviceMerchantCode != null ? deviceMerchantCode : "");
            serializer.endTag("http://posregistration.services.adyen.com", "merchantAccount");

            serializer.endTag("http://posregistration.services.adyen.com", "request");
            serializer.endTag("http://posregistration.services.adyen.com", "registerApp");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.endDocument();
            // Reached only when every write succeeded; if any step throws, xml keeps its initial
            // "".
            xml = writer.toString();
        } catch (Exception e) {
            // The exception is logged but not rethrown, so the caller gets "" instead of an error.
            LogDiagnose.logException(logTag, "", e, false);
        }
        XmlUtil.formatXml(xml);
        // Logs both field values after serialization, whether or not it succeeded.
        Log.i(logTag, String.format("RegisterAppRequest [merchantAccount=%s, appConfiguredName=%s]", deviceMerchantCode, appConfiguredName));
        return xml;
    }
}
