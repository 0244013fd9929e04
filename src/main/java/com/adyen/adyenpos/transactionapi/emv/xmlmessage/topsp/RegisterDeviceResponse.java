package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

/**
 * The answer to registerDevice. message holds the fault text when the call failed.
 */
public class RegisterDeviceResponse extends com.adyen.services.posregistration.RegisterDeviceResponse {

    public String message;

    /**
     * @return the answer with its registerDeviceStatus, or null for an empty document
     */
    public static RegisterDeviceResponse parse(String xml) {
        if (Text.isEmpty(xml)) {
            return null;
        }
        RegisterDeviceResponse response = new RegisterDeviceResponse();
        Document doc = (Document) XmlUtil.parseXml(xml);
        String status = XmlUtil.getElementText(doc, "registerDeviceStatus");
        for (RegisterDeviceStatus value : RegisterDeviceStatus.values()) {
            if (value.name().equals(status)) {
                response.setStatus(value);
            }
        }
        String fault = XmlUtil.getElementText(doc, "faultstring");
        if (!Text.isEmpty(fault)) {
            response.message = fault;
        }
        return response;
    }
}
