/*
 * Reads one receipt line from its XML node, replacing missing or unparseable values with defaults
 * instead of failing.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Node;

public class ReceiptLine extends com.adyen.services.posregister.ReceiptLine {

    /**
     * name, value and abbreviation fall back to empty strings. position falls back to 0 when its
     * text is not a decimal integer. format falls back to Normal when its text names no Format
     * constant or is absent, since valueOf throws in both cases.
     */
    public static ReceiptLine parseReceiptLine(Node receiptLineNode) {
        ReceiptLine receiptLine = new ReceiptLine();
        if (!Text.isEmpty(XmlUtil.getElementText(receiptLineNode, "name"))) {
            receiptLine.setName(XmlUtil.getElementText(receiptLineNode, "name"));
        } else {
            receiptLine.setName("");
        }
        if (!Text.isEmpty(XmlUtil.getElementText(receiptLineNode, "value"))) {
            receiptLine.setValue(XmlUtil.getElementText(receiptLineNode, "value"));
        } else {
            receiptLine.setValue("");
        }
        if (!Text.isEmpty(XmlUtil.getElementText(receiptLineNode, "abbreviation"))) {
            receiptLine.setAbbreviation(XmlUtil.getElementText(receiptLineNode, "abbreviation"));
        } else {
            receiptLine.setAbbreviation("");
        }
        try{
            receiptLine.setPosition(Integer.valueOf(XmlUtil.getElementText(receiptLineNode, "position")));
        }catch(Exception e){
            receiptLine.setPosition(0);
        }
        try{
            // Only the exact text "true" yields true; "TRUE", "1" or a missing element all yield
            // false. The true fallback applies only if the lookup itself throws.
            receiptLine.setMustPrint("true".equals(XmlUtil.getElementText(receiptLineNode, "mustPrint"))? true : false);
        }catch(Exception e){
            receiptLine.setMustPrint(true);
        }
        try{
            receiptLine.setFormat(Format.valueOf(XmlUtil.getElementText(receiptLineNode, "format")));
        }catch(Exception e){
            receiptLine.setFormat(Format.Normal);
        }
        return receiptLine;
    }
}
