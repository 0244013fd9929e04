package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adapts batch-sync XML into the posregister BatchSync model.
 */
public class BatchSync extends com.adyen.services.posregister.BatchSync {

    /**
     * Returns null for a null node, and an empty list when it has no element children. Otherwise
     * each child element yields one BatchSync, in document order; text nodes such as the
     * whitespace of an indented list are skipped.
     */
    public static List<com.adyen.services.posregister.BatchSync> parseBatchSyncs(Node batchSyncsNode){
        List<com.adyen.services.posregister.BatchSync> batchSyncs = null;
        if(batchSyncsNode != null) {
            batchSyncs = new ArrayList<com.adyen.services.posregister.BatchSync>();
            NodeList nodeList = batchSyncsNode.getChildNodes();
            if (nodeList != null && nodeList.getLength() != 0) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    com.adyen.services.posregister.BatchSync batchSync = new com.adyen.services.posregister.BatchSync();
                    if (XmlUtil.findNode(node, "batchId") != null) {
                        batchSync.setBatchId(XmlUtil.getElementText(node, "batchId"));
                    }
                    if (XmlUtil.findNode(node, "syncToProcessorData") != null) {
                        // getBytes() with no argument encodes using the platform default charset.
                        batchSync.setBatchData(XmlUtil.getElementText(node, "syncToProcessorData").getBytes());
                    }
                    batchSyncs.add(batchSync);
                }
            }
        }
        return batchSyncs;
    }
}
