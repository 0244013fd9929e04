/*
 * Builds a receipt from its XML node, parsing each of the header, content and footer child
 * elements through ReceiptSection when present and leaving absent sections unset.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;

import org.w3c.dom.Node;

public class Receipt extends com.adyen.services.posregister.Receipt {

    /**
     * Returns the base receipt type rather than this subclass. Each section node is looked up
     * twice, once to test for it and once to parse it.
     */
    public static com.adyen.services.posregister.Receipt parseReceipt(Node receiptNode){
        com.adyen.services.posregister.Receipt receipt = new com.adyen.services.posregister.Receipt();
        if (XmlUtil.findNode(receiptNode, "header") != null) {
            receipt.setHeader(ReceiptSection.parseReceiptSection(XmlUtil.findNode(receiptNode, "header")));
        }
        if (XmlUtil.findNode(receiptNode, "content") != null) {
            receipt.setContent(ReceiptSection.parseReceiptSection(XmlUtil.findNode(receiptNode, "content")));
        }
        if (XmlUtil.findNode(receiptNode, "footer") != null) {
            receipt.setFooter(ReceiptSection.parseReceiptSection(XmlUtil.findNode(receiptNode, "footer")));
        }
        return receipt;
    }
}
