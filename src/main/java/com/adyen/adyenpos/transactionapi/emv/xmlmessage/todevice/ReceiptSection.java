package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * A receipt section (header, content or footer): its child elements are receipt lines.
 */
public class ReceiptSection {

    /**
     * @return the lines of the section, in document order
     */
    public static List<com.adyen.services.posregister.ReceiptLine> parseReceiptSection(Node sectionNode) {
        List<com.adyen.services.posregister.ReceiptLine> lines = new ArrayList<com.adyen.services.posregister.ReceiptLine>();
        NodeList children = sectionNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                lines.add(ReceiptLine.parseReceiptLine(children.item(i)));
            }
        }
        return lines;
    }
}
