/*
 * Turns the createTender SOAP reply into a response object by looking up each expected element by
 * name anywhere in the parsed document, then logs the response's description.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class CreateTenderResponse extends com.adyen.services.posregister.CreateTenderResponse {

    private static final String logTag = "adyen-lib-" + CreateTenderResponse.class.getSimpleName();

    public CreateTenderResponse() {
        super();
    }

    /**
     * Text fields are copied as XmlUtil returns them. The poll interval, status and result code
     * are set only when their text is non-empty. Unparseable text is not caught: Long.valueOf
     * throws NumberFormatException and the enum valueOf calls throw IllegalArgumentException out
     * of this method; for example, "5" gives a poll interval of 5.
     */
    public static CreateTenderResponse parseXml(String xmlData) {
        CreateTenderResponse response = new CreateTenderResponse();

        Document doc = (Document) XmlUtil.parseXml(xmlData);

        response.setTenderReference(XmlUtil.getElementText(doc, "tenderReference"));

        response.setErrorCode(XmlUtil.getElementText(doc, "errorCode"));

        response.setErrorMessage(XmlUtil.getElementText(doc, "errorMessage"));

        String value = XmlUtil.getElementText(doc, "nextTenderStatusPollSeconds");
        if(!Text.isEmpty(value)){
            response.setNextTenderStatusPollSeconds(Long.valueOf(value));
        }

        value = XmlUtil.getElementText(doc, "createStatus");
        if(!Text.isEmpty(value)){
            // Status comes from the createStatus element, matched to an enum constant by exact
            // name.
            response.setStatus(com.adyen.services.posregister.CreateTenderResponse.Status.valueOf(value));
        }

        value = XmlUtil.getElementText(doc, "resultCode");
        if(!Text.isEmpty(value)){
            response.setResultCode(PosResultCode.valueOf(value));
        }

        // Log
        Log.i(logTag, response.describe());

        return response;
    }

    @Override
    public String describe() {
        return super.describe();
    }

}
