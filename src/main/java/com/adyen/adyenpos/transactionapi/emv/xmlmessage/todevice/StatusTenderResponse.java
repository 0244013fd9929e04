/*
 * Turns a SOAP tender-status reply into a response object and renders that object as a multi-line
 * log summary. fromXml parses the text into a DOM. When a tenderReference element has text, it
 * copies the reference strings, poll interval, result code, state, additional data and both
 * receipts. Otherwise, if a soap:Fault element has text, it stores the faultstring as the refusal
 * reason. In every case the object is logged through summarise before it is returned, so summarise
 * must cope with fields that fromXml left unset.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlMap;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.services.posregister.TenderStates;
import com.adyen.util.Text;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StatusTenderResponse extends com.adyen.services.posregister.StatusTenderResponse {
    private static final String logTag = "adyen-lib-" + StatusTenderResponse.class.getSimpleName();

    public static StatusTenderResponse fromXml(String xml) {
        StatusTenderResponse s = new StatusTenderResponse();

        Document doc = (Document) XmlUtil.parseXml(xml);
        // The tenderReference text picks the branch. A reply that has neither that text nor fault
        // text returns an object on which fromXml has set nothing.
        if (!Text.isEmpty(XmlUtil.getElementText(doc, "tenderReference"))) {

            if (!Text.isEmpty(XmlUtil.getElementText(doc, "tenderReference")))
                s.setTenderReference(XmlUtil.getElementText(doc, "tenderReference"));
            else
                s.setTenderReference("");

            // Text that Text.isEmpty treats as empty is stored as the empty string rather than
            // left unset, so these four rows of the summary always print the stored value.
            if (!Text.isEmpty(XmlUtil.getElementText(doc, "requestReference")))
                s.setRequestReference(XmlUtil.getElementText(doc, "requestReference"));
            else
                s.setRequestReference("");

            if (!Text.isEmpty(XmlUtil.getElementText(doc, "refusalReason")))
                s.setRefusalReason(XmlUtil.getElementText(doc, "refusalReason"));
            else
                s.setRefusalReason("");

            if (!Text.isEmpty(XmlUtil.getElementText(doc, "authCode")))
                s.setAuthorisationCode(XmlUtil.getElementText(doc, "authCode"));
            else
                s.setAuthorisationCode("");

            try {
                // Long.valueOf rejects null, empty or non-numeric text such as "5s". The catch
                // handles each of these cases, so a bad poll value never aborts parsing.
                s.setNextPollSeconds(Long.valueOf(XmlUtil.getElementText(doc, "nextTenderStatusPollSeconds")));
            } catch (Exception ignored) {
                // missing or invalid value: poll again after one second
                s.setNextPollSeconds(1L);
            }

            try {
                // The result code is assigned only when there is text. A missing code leaves it
                // unset and summarise skips the row. A name that matches no PosResultCode constant
                // makes valueOf throw, and the catch records ERROR.
                if (!Text.isEmpty(XmlUtil.getElementText(doc, "resultCode")))
                    s.setResultCode(PosResultCode.valueOf(XmlUtil.getElementText(doc, "resultCode")));
            } catch (Exception ignored) {
                s.setResultCode(PosResultCode.ERROR);
            }

            try {
                // Unlike the result code, the state is parsed with no emptiness check. A missing
                // or empty state element therefore also makes valueOf throw, and the state ends up
                // as TenderStates.ERROR.
                s.setState(TenderStates.valueOf(XmlUtil.getElementText(doc, "state")));
            } catch (Exception ignored) {
                s.setState(TenderStates.ERROR);
            }

            // Additional data and the two receipts are attached only when their element exists, so
            // their getters can return null. summarise checks each one before use.
            Node additionalDataNode = XmlUtil.findNode(doc, "additionalData");
            if (additionalDataNode != null) {
                s.setAdditionalData(XmlMap.toMap(additionalDataNode));
            }

            if (XmlUtil.findNode(doc, "merchantReceipt") != null)
                s.setMerchantReceipt(Receipt.parseReceipt(XmlUtil.findNode(doc, "merchantReceipt")));

            if (XmlUtil.findNode(doc, "cardHolderReceipt") != null)
                s.setCardholderReceipt(Receipt.parseReceipt(XmlUtil.findNode(doc, "cardHolderReceipt")));
        } else if (!Text.isEmpty(XmlUtil.getElementText(doc, "soap:Fault"))) {
            // The fault branch fills only the refusal reason. State, result code, references and
            // poll interval are not assigned on this path.
            s.setRefusalReason(XmlUtil.getElementText(doc, "faultstring"));
        }
        Log.i(logTag, s.summarise());
        return s;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String summarise() {
        // Optional fields with a null value get no row. The tender reference, request reference,
        // state and poll interval always get a row, and StringBuilder writes "null" for an unset
        // reference or state.
        StringBuilder sb = new StringBuilder();
        sb.append("\n").append("\n").append("StatusTenderResponse").append("\n");
        sb.append("--------------------").append("\n");
        sb.append("Tender Reference               : ").append(getTenderReference()).append("\n");
        sb.append("Request Reference              : ").append(getRequestReference()).append("\n");
        sb.append("State                          : ").append(getState()).append("\n");

        if (getAuthorisationCode() != null) {
            sb.append("Authorisation Code             : ").append(getAuthorisationCode()).append("\n");
        }
        if (getMerchantReceipt() != null) {
            sb.append("\n").append("Merchant Receipt: ").append(getMerchantReceipt().describe()).append("\n");
        }
        if (getCardholderReceipt() != null) {
            sb.append("Cardholder Receipt: ").append(getCardholderReceipt().describe()).append("\n");
        }
        if (getAdditionalData() != null) {
            sb.append("Additional data                :").append("\n");
            for (Map.Entry<String, String> e : getAdditionalData().entrySet()) {
                // Each additional-data key is printed as is, and each value is passed through
                // Util.truncateForLog, one indented key=value line per map entry.
                sb.append("                                 ").append(e.getKey()).append("=").append(Util.truncateForLog(e.getValue())).append("\n");
            }
        }
        if (getRefusalReason() != null) {
            sb.append("Refusal reason                 : ").append(getRefusalReason()).append("\n");
        }
        if (getResultCode() != null) {
            sb.append("Result code                    : ").append(getResultCode().name()).append("\n");
        }
        sb.append("Next Tender Status Poll Seconds: ").append(getNextPollSeconds()).append("\n");

        return sb.toString();
    }
}
