/*
 * Serialises a POS modification request into a SOAP envelope for the payment service. The name of
 * the operation element comes from the constructor. The body holds the merchant account, the
 * original reference, an optional reference and an amount. The amount is left out for
 * cancelOrRefund. additionalData and posRequestData follow when present. Any serialisation error
 * is logged and yields an empty string. describe() supplies both the log line and toString().
 */
package com.adyen.adyenpos.modificationapi;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.PosCancelOrRefundModificationRequest;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class CancelOrRefundPosModificationRequest extends PosCancelOrRefundModificationRequest {
    private static final String LOG_TAG =
            "adyen-lib-"
                    + CancelOrRefundPosModificationRequest.class.getSimpleName();

    /**
     * Used as both the opening and closing element name in the payment namespace, so it must be a
     * valid XML element name.
     */
    private String operation;

    /**
     * The operation name is fixed here, so one instance builds envelopes for one operation only.
     */
    public CancelOrRefundPosModificationRequest(String opr) {
        this.operation = opr;
    }

    public String toSoapXml() {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String xmlContent = "";
        try {
            // The output must be set before startDocument, and all prefixes are bound before the
            // first startTag so their declarations land on Envelope.
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setPrefix("soap", "http://schemas.xmlsoap.org/soap/envelope/");
            serializer.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // The prefixes are only labels; the namespace URIs decide how elements are read.
            serializer.setPrefix("ns0", "http://payment.services.adyen.com");
            serializer.setPrefix("ns1", "http://common.services.adyen.com");

            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.startTag("http://payment.services.adyen.com", operation);
            serializer.startTag("http://payment.services.adyen.com", "modificationRequest");

            serializer.startTag("http://payment.services.adyen.com", "merchantAccount");
            serializer.text(getMerchantAccount());
            serializer.endTag("http://payment.services.adyen.com", "merchantAccount");

            // originalReference is always written, as an empty element when blank, whereas
            // reference below is omitted entirely when blank.
            serializer.startTag("http://payment.services.adyen.com", "originalReference");
            if (!Text.isEmpty(getOriginalReference())) {
                serializer.text(getOriginalReference());
            }
            serializer.endTag("http://payment.services.adyen.com", "originalReference");

            if (!Text.isEmpty(getReference())) {
                serializer.startTag("http://payment.services.adyen.com", "reference");
                serializer.text(getReference());
                serializer.endTag("http://payment.services.adyen.com", "reference");
            }

            // a cancelOrRefund carries no amount
            if (!("cancelOrRefund".equalsIgnoreCase(operation)) && getModificationAmount() != null) {
                // The check uses equalsIgnoreCase, so "CancelOrRefund" also drops the amount; the
                // value is written as a plain long, so 1250 becomes "1250".
                serializer.startTag("http://payment.services.adyen.com", "modificationAmount");
                serializer.startTag("http://common.services.adyen.com", "currency");
                serializer.text(getModificationAmount().getCurrency());
                serializer.endTag("http://common.services.adyen.com", "currency");
                serializer.startTag("http://common.services.adyen.com", "value");
                serializer.text(Long.toString(getModificationAmount().getValue()));
                serializer.endTag("http://common.services.adyen.com", "value");
                serializer.endTag("http://payment.services.adyen.com", "modificationAmount");
            }

            // A null or empty map writes no additionalData element at all.
            if (getAdditionalData() != null && getAdditionalData().size() > 0) {
                serializer.startTag("http://payment.services.adyen.com", "additionalData");

                for (Map.Entry<String, String> entry : getAdditionalData().entrySet()) {
                    // The empty namespace makes entry, key and value unqualified; entries appear
                    // in the map's iteration order.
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

            // When posRequestData exists, all eight child elements are written in this fixed
            // order, each empty when its field is blank.
            if (getPosRequestData() != null) {
                serializer.startTag("http://payment.services.adyen.com", "posRequestData");

                serializer.startTag("http://payment.services.adyen.com", "amountAuthorised");
                if (!Text.isEmpty(getPosRequestData().getAmountAuthorised())) {
                    serializer.text(getPosRequestData().getAmountAuthorised());
                }
                serializer.endTag("http://payment.services.adyen.com", "amountAuthorised");

                serializer.startTag("http://payment.services.adyen.com", "originatorsTransactionReference");
                if (!Text.isEmpty(getPosRequestData().getOriginatorsTransactionReference())) {
                    serializer.text(getPosRequestData().getOriginatorsTransactionReference());
                }
                serializer.endTag("http://payment.services.adyen.com", "originatorsTransactionReference");

                serializer.startTag("http://payment.services.adyen.com", "srcId");
                if (!Text.isEmpty(getPosRequestData().getSrcId())) {
                    serializer.text(getPosRequestData().getSrcId());
                }
                serializer.endTag("http://payment.services.adyen.com", "srcId");

                serializer.startTag("http://payment.services.adyen.com", "tenderReference");
                if (!Text.isEmpty(getPosRequestData().getTenderReference())) {
                    serializer.text(getPosRequestData().getTenderReference());
                }
                serializer.endTag("http://payment.services.adyen.com", "tenderReference");

                serializer.startTag("http://payment.services.adyen.com", "terminalIdentification");
                if (!Text.isEmpty(getPosRequestData().getTerminalIdentification())) {
                    serializer.text(getPosRequestData().getTerminalIdentification());
                }
                serializer.endTag("http://payment.services.adyen.com", "terminalIdentification");

                serializer.startTag("http://payment.services.adyen.com", "transactionType");
                if (!Text.isEmpty(getPosRequestData().getTransactionType())) {
                    serializer.text(getPosRequestData().getTransactionType());
                }
                serializer.endTag("http://payment.services.adyen.com", "transactionType");

                serializer.startTag("http://payment.services.adyen.com", "trxRefNum");
                if (!Text.isEmpty(getPosRequestData().getTrxRefNum())) {
                    serializer.text(getPosRequestData().getTrxRefNum());
                }
                serializer.endTag("http://payment.services.adyen.com", "trxRefNum");

                serializer.startTag("http://payment.services.adyen.com", "uniqueTerminalId");
                if (!Text.isEmpty(getPosRequestData().getUniqueTerminalId())) {
                    serializer.text(getPosRequestData().getUniqueTerminalId());
                }
                serializer.endTag("http://payment.services.adyen.com", "uniqueTerminalId");

                serializer.endTag("http://payment.services.adyen.com", "posRequestData");
            }

            // End tags close in reverse order of the start tags, inner to outer, ending with the
            // operation element and the envelope.
            serializer.endTag("http://payment.services.adyen.com", "modificationRequest");
            serializer.endTag("http://payment.services.adyen.com", operation);
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.endDocument();

            // Assigned only after endDocument succeeds, so a failure at any step leaves the
            // returned value as "".
            xmlContent = writer.toString();


        } catch (Exception ex) {
            // The exception is swallowed and the caller gets an empty string instead of a thrown
            // error.
            LogDiagnose.logError(LOG_TAG, "", ex, false);
        }
        XmlUtil.formatXml(xmlContent);
        // Logged even when serialisation failed.
        Log.i(LOG_TAG, describe());
        return xmlContent;
    }


    @Override
    public String toString() {
        return describe();
    }

    /**
     * Lists only merchant account, amount and the two references; additionalData and
     * posRequestData are left out.
     */
    public String describe() {
        StringBuilder detail = new StringBuilder();

        detail.append("\nCancelOrRefundPosModificationRequest\n");
        detail.append("merchantAccount=").append(getMerchantAccount()).append(",");
        // The amount is printed through its own toString.
        detail.append("modificationAmount=").append(getModificationAmount()).append(",");
        detail.append("originalReference=").append(getOriginalReference()).append(",");
        detail.append("reference=").append(getReference());

        detail.append("\n----------------------\n");
        return detail.toString();
    }
}
