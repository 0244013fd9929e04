/*
 * Builds the SOAP identifyPaymentDevice request a register sends to identify its terminal. toXml
 * takes the merchant account from the inherited fields, but reads the register's MAC address and
 * configured name from DevicePreferences built on the given Context, then lists any payment device
 * options. Serialisation failures are logged and give an empty string. describe supplies the text
 * logged after each call.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.PaymentDeviceOption;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class IdentifyPaymentDeviceRequest extends com.adyen.services.posregister.IdentifyPaymentDeviceRequest {

    private static final String logTag = "adyen-lib-" + IdentifyPaymentDeviceRequest.class.getSimpleName();

    public IdentifyPaymentDeviceRequest() {
        super();
    }

    /**
     * The Context is needed only to construct DevicePreferences, and a new instance is made on
     * each call.
     */
    public String toXml(Context context) {
        DevicePreferences devicePreferences = new DevicePreferences(context);
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        // create XML document
        String xml = "";
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.startTag("http://posregister.services.adyen.com", "identifyPaymentDevice");
            serializer.startTag("http://posregister.services.adyen.com", "request");
            serializer.startTag("http://posregister.services.adyen.com", "merchantAccount");
            serializer.text(getMerchantAccount());
            serializer.endTag("http://posregister.services.adyen.com", "merchantAccount");
            // The MAC address and configured name come from the preferences, not from the
            // inherited posRegister getters, so setting those fields on this object does not
            // change the XML.
            serializer.startTag("http://posregister.services.adyen.com", "posRegisterMacAddress");
            serializer.text(devicePreferences.getMacAddress());
            serializer.endTag("http://posregister.services.adyen.com", "posRegisterMacAddress");
            serializer.startTag("http://posregister.services.adyen.com", "posRegisterConfiguredName");
            serializer.text(devicePreferences.getConfiguredName());
            serializer.endTag("http://posregister.services.adyen.com", "posRegisterConfiguredName");
            // Null options leave out the options element; otherwise each option becomes a
            // PaymentDeviceOption element carrying its enum name, in iteration order.
            if(getPaymentDeviceOptions() != null){
                serializer.startTag("http://posregister.services.adyen.com", "options");
                for(PaymentDeviceOption option : getPaymentDeviceOptions()){
                    serializer.startTag("http://posregister.services.adyen.com", "PaymentDeviceOption");
                    serializer.text(option.name());
                    serializer.endTag("http://posregister.services.adyen.com", "PaymentDeviceOption");
                }
                serializer.endTag("http://posregister.services.adyen.com", "options");
            }

            serializer.endTag("http://posregister.services.adyen.com", "request");
            serializer.endTag("http://posregister.services.adyen.com", "identifyPaymentDevice");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.endDocument();
            xml = writer.toString();

        } catch (Exception e) {
            // Only logged; xml keeps its empty initial value because it is assigned only after
            // endDocument.
            LogDiagnose.logException(logTag, "", e, true);
        }

        XmlUtil.formatXml(xml);

        // Log
        Log.i(logTag, describe());

        return xml;
    }

    /**
     * Reports the inherited posRegister fields as set on this object, whereas toXml serialises the
     * DevicePreferences values instead.
     */
    @Override
    public String describe() {
        StringBuilder strMsg = new StringBuilder();
        strMsg.append("\n\nIdentifyPaymentDeviceRequest").append("\n");
        strMsg.append("----------------------------").append("\n");
        strMsg.append("merchantAccount          : ").append(getMerchantAccount()).append("\n");
        strMsg.append("posRegisterConfiguredName: ").append(getPosRegisterConfiguredName()).append("\n");
        strMsg.append("posRegisterMacAddress    : ").append(getPosRegisterMacAddress()).append("\n");
        return strMsg.toString();
    }



}
