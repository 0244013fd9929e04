/*
 * Serialises a refund modification request into a SOAP envelope for the payment service. The
 * merchant account, amount and original reference are always written, followed by an optional
 * reference and additionalData entries. Serialisation errors are logged and produce an empty
 * string. describe() feeds the log line and toString().
 */
package com.adyen.adyenpos.modificationapi;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.ModificationRequest;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class RefundPaymentRequest extends ModificationRequest {
    private static final String LOG_TAG =
            "adyen-lib-"
                    + RefundPaymentRequest.class.getSimpleName();

    public String toSoapXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String xmlContent = "";
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.setPrefix("soap", "http://schemas.xmlsoap.org/soap/envelope/");
            serializer.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.setPrefix("ns1", "http://payment.services.adyen.com");
            // Namespace prefixes differ from CancelOrRefundPosModificationRequest, but the URIs
            // are the same.
            serializer.setPrefix("ns2", "http://common.services.adyen.com");

            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            // The operation element is fixed to refund, unlike the configurable operation in
            // CancelOrRefundPosModificationRequest.
            serializer.startTag("http://payment.services.adyen.com", "refund");
            serializer.startTag("http://payment.services.adyen.com", "modificationRequest");

            serializer.startTag("http://payment.services.adyen.com", "merchantAccount");
            serializer.text(getMerchantAccount());
            serializer.endTag("http://payment.services.adyen.com", "merchantAccount");

            // The amount is written unconditionally; a null amount throws inside the try, so the
            // call returns "".
            serializer.startTag("http://payment.services.adyen.com", "modificationAmount");
            serializer.startTag("http://common.services.adyen.com", "currency");
            serializer.text(getModificationAmount().getCurrency());
            serializer.endTag("http://common.services.adyen.com", "currency");
            serializer.startTag("http://common.services.adyen.com", "value");
            // The value is written as a plain long, so 500 becomes "500".
            serializer.text(Long.toString(getModificationAmount().getValue()));
            serializer.endTag("http://common.services.adyen.com", "value");
            serializer.endTag("http://payment.services.adyen.com", "modificationAmount");

            serializer.startTag("http://payment.services.adyen.com", "originalReference");
            // Written without an emptiness check, unlike reference below.
            serializer.text(getOriginalReference());
            serializer.endTag("http://payment.services.adyen.com", "originalReference");

            if (!Text.isEmpty(getReference())) {
                serializer.startTag("http://payment.services.adyen.com", "reference");
                serializer.text(getReference());
                serializer.endTag("http://payment.services.adyen.com", "reference");
            }

            // A null or empty map writes no additionalData element.
            if (getAdditionalData() != null && getAdditionalData().size() > 0) {
                serializer.startTag("http://payment.services.adyen.com", "additionalData");

                for (Map.Entry<String, String> entry : getAdditionalData().entrySet()) {
                    // Entries use the empty namespace and follow the map's iteration order.
                    serializer.startTag("", "entry");
                    serializer.startTag("", "key");
                    serializer.text(entry.getKey());
                    serializer.endTag("", "key");
                    serializer.startTag("", "value");
                    serializer.text(entry.getValue());
                    serializer.endTag("", "value");
                    serializer.endTag("", "entry");
                }

                serializer.endTag("http://payment.services.adyen.com", "additionalData");
            }

            serializer.endTag("http://payment.services.adyen.com", "modificationRequest");
            // closing refund
            serializer.endTag("http://payment.services.adyen.com", "refund");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.endDocument();

            // Set only after endDocument completes, so any earlier failure returns "".
            xmlContent = writer.toString();

        } catch (Exception ex) {
            // The exception is logged and swallowed rather than rethrown.
            Log.e(LOG_TAG, "", ex);
        }

        XmlUtil.formatXml(xmlContent);


        // The description is logged whether or not serialisation succeeded.
        Log.i(LOG_TAG, describe());

        return xmlContent;
    }

    /**
     * Covers merchant account, amount and both references; additionalData is not shown.
     */
    public String describe() {
        StringBuilder detail = new StringBuilder();

        detail.append("\nRefundPaymentRequest\n");
        detail.append("merchantAccount=").append(getMerchantAccount()).append(",");
        detail.append("modificationAmount=").append(getModificationAmount()).append(",");
        detail.append("originalReference=").append(getOriginalReference()).append(",");
        detail.append("reference=").append(getReference());

        detail.append("\n----------------------\n");
        return detail.toString();
    }

     @Override
    public String toString() {
        return describe();
    }
}
