/*
 * Serializes an update-tender request into a SOAP envelope string and logs the inherited summary.
 * The merchant account, terminal id and process flag are always written. The tender reference,
 * modify state, attendant result code, card, amount, notes and additional data appear only when
 * their getter is non-null. The card and the amount are written as nested blocks, and the
 * additional-data map becomes a list of entry/key/value elements. A serializer failure is logged
 * and the method returns the empty string.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class UpdateTenderRequest extends com.adyen.services.posregister.UpdateTenderRequest {
    private static final String logTag = "adyen-lib-" + UpdateTenderRequest.class.getSimpleName();


    public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String request = "";
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

            //Body
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");

            //UpdateTender
            serializer.startTag("http://posregister.services.adyen.com", "updateTender");

            //UpdateTenderRequest
            serializer.startTag("http://posregister.services.adyen.com", "request");

            //Merchant Account
            serializer.startTag("http://posregister.services.adyen.com", "merchantAccount");
            serializer.text(getMerchantAccount());
            serializer.endTag("http://posregister.services.adyen.com", "merchantAccount");

            //Terminal Id
            serializer.startTag("http://posregister.services.adyen.com", "terminalId");
            serializer.text(getTerminalId());
            serializer.endTag("http://posregister.services.adyen.com", "terminalId");

            //Tender reference
            if (getTenderReference() != null) {
                serializer.startTag("http://posregister.services.adyen.com", "tenderReference");
                serializer.text(getTenderReference());
                serializer.endTag("http://posregister.services.adyen.com", "tenderReference");
            }

            //Modify state

            if (getModifyState() != null) {
                serializer.startTag("http://posregister.services.adyen.com", "modifyState");
                // Enums are written by name(), so the XML text is the exact Java constant name. A
                // receiver that matches on names has to use the same spelling.
                serializer.text(getModifyState().name());
                serializer.endTag("http://posregister.services.adyen.com", "modifyState");
            }

            //Attendant Action Result Code
            if (getAttendantActionResultCode() != null) {
                serializer.startTag("http://posregister.services.adyen.com", "attendantActionResultCode");
                serializer.text(getAttendantActionResultCode().name());
                serializer.endTag("http://posregister.services.adyen.com", "attendantActionResultCode");
            }
            //Card details
            if (getCard() != null) {
                // Once a card is present, its number, expiry month and expiry year are always
                // written. Only the holder name is optional, and it is skipped when Text.isEmpty
                // reports it as empty.
                serializer.startTag("http://posregister.services.adyen.com", "card");

                serializer.startTag("http://posregister.services.adyen.com", "number");
                serializer.text(getCard().getNumber());
                serializer.endTag("http://posregister.services.adyen.com", "number");

                serializer.startTag("http://posregister.services.adyen.com", "expiryMonth");
                serializer.text(getCard().getExpiryMonth());
                serializer.endTag("http://posregister.services.adyen.com", "expiryMonth");

                serializer.startTag("http://posregister.services.adyen.com", "expiryYear");
                serializer.text(getCard().getExpiryYear());
                serializer.endTag("http://posregister.services.adyen.com", "expiryYear");

                if (!Text.isEmpty(getCard().getHolderName())) {
                    serializer.startTag("http://posregister.services.adyen.com", "holderName");
                    serializer.text(getCard().getHolderName());
                    serializer.endTag("http://posregister.services.adyen.com", "holderName");
                }
                serializer.endTag("http://posregister.services.adyen.com", "card");
            }

            //Modified amount
            if (getAmount() != null) {
                serializer.startTag("http://posregister.services.adyen.com", "adjustAmount");

                // Currency and value are placed in the common-services namespace, unlike the
                // surrounding adjustAmount element and the rest of the request.
                serializer.startTag("http://common.services.adyen.com", "currency");
                serializer.text(getAmount().getCurrency());
                serializer.endTag("http://common.services.adyen.com", "currency");

                serializer.startTag("http://common.services.adyen.com", "value");
                // Concatenating with "" writes the value in plain decimal with no formatting. For
                // example, a value of 1250 becomes the text "1250".
                serializer.text("" + getAmount().getValue());
                serializer.endTag("http://common.services.adyen.com", "value");

                serializer.endTag("http://posregister.services.adyen.com", "adjustAmount");
            }

            //Auth code
            if (getNotes() != null) {
                // The notes field is sent under the authCode element name.
                serializer.startTag("http://posregister.services.adyen.com", "authCode");
                serializer.text(getNotes());
                serializer.endTag("http://posregister.services.adyen.com", "authCode");
            }

            //Process
            serializer.startTag("http://posregister.services.adyen.com", "process");
            // process is written on every request, as the literal text "true" or "false".
            serializer.text(getProcess() ? "true" : "false");
            serializer.endTag("http://posregister.services.adyen.com", "process");

            //Additional data
            if (getAdditionalData() != null) {
                serializer.startTag("http://posregister.services.adyen.com", "additionalData");

                // Each map entry becomes an entry element with key and value children in the empty
                // namespace. Entries follow the map's iteration order, and an empty map yields an
                // empty additionalData element.
                for (Map.Entry<String, String> e : getAdditionalData().entrySet()) {
                    serializer.startTag("", "entry");

                    serializer.startTag("", "key");
                    serializer.text(e.getKey());
                    serializer.endTag("", "key");

                    serializer.startTag("", "value");
                    serializer.text(e.getValue());
                    serializer.endTag("", "value");

                    serializer.endTag("", "entry");
                }
                serializer.endTag("http://posregister.services.adyen.com", "additionalData");
            }

            //End of UpdateTenderRequest
            serializer.endTag("http://posregister.services.adyen.com", "request");

            //End of UpdateTender
            serializer.endTag("http://posregister.services.adyen.com", "updateTender");

            //End of Body
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");

            //End of Envelope
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            serializer.endDocument();
            // The writer is read only after endDocument succeeds. A failure part-way leaves
            // request as the empty string, which is what the method returns.
            request = writer.toString();
        } catch (Exception e) {
            LogDiagnose.logError(logTag, "", e, true);
        }
        XmlUtil.formatXml(request);
        // The summary is logged whether or not serialization succeeded.
        Log.i(logTag, summarise());
        return request;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String summarise() {
        return (super.summarise());
    }
}
