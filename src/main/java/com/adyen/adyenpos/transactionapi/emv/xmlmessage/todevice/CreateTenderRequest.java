/*
 * Builds the SOAP createTender request that a register sends, turning the inherited request fields
 * plus a locally held list of tender options into an XML string. toXml writes a fixed element
 * order: envelope, body, createTender, request, then three fields that are always present, then
 * optional blocks that are emitted only when their getter returns non-null, and finally closes the
 * tags in reverse order. Any failure while serialising is logged and yields an empty string. The
 * request's describe text is logged on every call.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class CreateTenderRequest extends com.adyen.services.posregister.CreateTenderRequest {

    private static final String logTag = "adyen-lib-" + CreateTenderRequest.class.getSimpleName();
    /**
     * Options to emit under the options element. Null leaves that element out entirely, while an
     * empty list still writes an empty options element.
     */
    private List<TenderOptions> tenderOptions;

    public CreateTenderRequest() {
        super();
    }

    /**
     * Returns the XML text, or an empty string if the serializer throws. xml is only assigned
     * after endDocument completes, so a partly written document is never returned.
     */
    public String toXml() {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        String xml = "";
        try {
            serializer.setOutput(writer);
            // Declares UTF-8 and standalone in the XML prolog.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            // The xsd and xsi namespace declarations are written as plain attributes on Envelope.
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.startTag("http://posregister.services.adyen.com", "createTender");
            serializer.startTag("http://posregister.services.adyen.com", "request");
            serializer.startTag("http://posregister.services.adyen.com", "merchantAccount");
            // merchantAccount, terminalId and reference are written unconditionally, unlike the
            // fields below, which are skipped when null.
            serializer.text(getMerchantAccount());
            serializer.endTag("http://posregister.services.adyen.com", "merchantAccount");

            serializer.startTag("http://posregister.services.adyen.com", "terminalId");
            serializer.text(getTerminalId());
            serializer.endTag("http://posregister.services.adyen.com", "terminalId");

            serializer.startTag("http://posregister.services.adyen.com", "reference");
            serializer.text(getReference());
            serializer.endTag("http://posregister.services.adyen.com", "reference");

            if(getShopperReference() != null){
                serializer.startTag("http://posregister.services.adyen.com", "shopperReference");
                serializer.text(getShopperReference());
                serializer.endTag("http://posregister.services.adyen.com", "shopperReference");
            }

            if(getShopperEmail() != null){
                serializer.startTag("http://posregister.services.adyen.com", "shopperEmail");
                serializer.text(getShopperEmail());
                serializer.endTag("http://posregister.services.adyen.com", "shopperEmail");
            }

            if(getTransactionType() != null){
                serializer.startTag("http://posregister.services.adyen.com", "transactionType");
                // The enum constant's name is the wire text, so renaming a transaction type
                // constant changes the XML.
                serializer.text(getTransactionType().name());
                serializer.endTag("http://posregister.services.adyen.com", "transactionType");
            }

            if (getAmount() != null) {
                serializer.startTag("http://posregister.services.adyen.com", "amount");

                // Currency and value sit in a different namespace from the amount element that
                // wraps them; gratuityAmount below follows the same layout.
                serializer.startTag("http://common.services.adyen.com", "currency");
                serializer.text(getAmount().getCurrency());
                serializer.endTag("http://common.services.adyen.com", "currency");

                serializer.startTag("http://common.services.adyen.com", "value");
                // Concatenating with an empty string turns the numeric value into decimal text;
                // for example, 1000 becomes "1000".
                serializer.text(getAmount().getValue() + "");
                serializer.endTag("http://common.services.adyen.com", "value");
                serializer.endTag("http://posregister.services.adyen.com", "amount");
            }

            if (getGratuityAmount() != null) {
                serializer.startTag("http://posregister.services.adyen.com", "gratuityAmount");

                serializer.startTag("http://common.services.adyen.com", "currency");
                serializer.text(getGratuityAmount().getCurrency());
                serializer.endTag("http://common.services.adyen.com", "currency");

                serializer.startTag("http://common.services.adyen.com", "value");
                serializer.text(getGratuityAmount().getValue() + "");
                serializer.endTag("http://common.services.adyen.com", "value");
                serializer.endTag("http://posregister.services.adyen.com", "gratuityAmount");
            }

            if(getRecurring() != null){
                serializer.startTag("http://posregister.services.adyen.com", "recurring");
                serializer.startTag("http://payment.services.adyen.com", "contract");
                serializer.text(getRecurring().getContract());
                serializer.endTag("http://payment.services.adyen.com", "contract");
                serializer.startTag("http://payment.services.adyen.com", "recurringDetailName");
                serializer.text(getRecurring().getRecurringDetailName());
                serializer.endTag("http://payment.services.adyen.com", "recurringDetailName");
                serializer.endTag("http://posregister.services.adyen.com", "recurring");
            }

            if(getTenderOptions() != null){
                serializer.startTag("http://posregister.services.adyen.com", "options");
                // Each option becomes its own TenderOptions element holding the enum name, in list
                // order; two options give two sibling elements.
                for(TenderOptions option : getTenderOptions()){
                    serializer.startTag("http://posregister.services.adyen.com", "TenderOptions");
                    serializer.text(option.name());
                    serializer.endTag("http://posregister.services.adyen.com", "TenderOptions");
                }
                serializer.endTag("http://posregister.services.adyen.com", "options");
            }

            if(getAdditionalData() != null){
                serializer.startTag("http://posregister.services.adyen.com", "additionalData");
                for(Map.Entry<String, String> data : getAdditionalData().entrySet()){
                    // Entries whose key or value is empty are dropped silently, so a map holding
                    // only such entries yields an empty additionalData element.
                    if(!Text.isEmpty(data.getKey()) && !Text.isEmpty(data.getValue())) {
                        serializer.startTag("", "entry"); //don't put a namespace prefix here!!

                        serializer.startTag("", "key");
                        serializer.text(data.getKey());
                        serializer.endTag("", "key");

                        serializer.startTag("", "value");
                        serializer.text(data.getValue());
                        serializer.endTag("", "value");

                        serializer.endTag("", "entry");
                    }
                }
                serializer.endTag("http://posregister.services.adyen.com", "additionalData");
            }
            // Closing order mirrors the opening order above, innermost first; moving a block out
            // of this order would break the nesting.
            serializer.endTag("http://posregister.services.adyen.com", "request");
            serializer.endTag("http://posregister.services.adyen.com", "createTender");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.endDocument();
            xml = writer.toString();

        } catch (Exception e) {
            // The failure is only logged. Control falls through to the logging below, and the
            // empty initial string is returned.
            LogDiagnose.logException(logTag, "", e, true);
        }

        XmlUtil.formatXml(xml);

        // Log
        Log.i(logTag, describe());

        return xml;
    }

    public List<TenderOptions> getTenderOptions() {
        return tenderOptions;
    }

    public void setTenderOptions(List<TenderOptions> tenderOptions) {
        this.tenderOptions = tenderOptions;
    }

    /**
     * Delegates unchanged to the inherited description, which toXml logs.
     */
    @Override
    public String describe() {
        return super.describe();
    }
}
