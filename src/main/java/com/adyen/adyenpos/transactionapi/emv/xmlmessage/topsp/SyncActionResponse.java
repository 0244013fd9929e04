/*
 * Turns the XML answer to a syncAction call into a SyncActionResponse. fromXml parses the text
 * once and reads the error fields and the sync token. It then searches the tree three times
 * through elements, once each for SyncActionItem, TerminalUpdateItem and GenericConfigData
 * elements, and fills one list per kind, with toInt turning numeric fields into ints. Only fromXml
 * fills an instance, and the getters hand out its fields.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistersync.SyncActionItem;
import com.adyen.util.Text;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider's answer to syncAction: what to do with each batch (actionItems), updates for
 * terminals (terminalUpdates) and configuration segments (genericConfigItems).
 */
public class SyncActionResponse {
    /**
     * Tag for Android log lines, which comes out as "adyen-lib-SyncActionResponse".
     */
    private static final String logTag = "adyen-lib-" + SyncActionResponse.class.getSimpleName();

    private String errorCode;
    private String errorMessage;
    private String syncToken;
    /**
     * These three lists start empty and only fromXml adds to them, so a response with no matching
     * elements gives empty lists, never null.
     */
    private List<SyncActionItem> actionItems = new ArrayList<SyncActionItem>();
    private List<com.adyen.services.posregistersync.TerminalUpdateItem> terminalUpdates = new ArrayList<com.adyen.services.posregistersync.TerminalUpdateItem>();
    private List<com.adyen.services.posregistersync.GenericConfigData> genericConfigItems = new ArrayList<com.adyen.services.posregistersync.GenericConfigData>();

    /**
     * @return the answer, or null for an empty or unreadable document
     */
    public static SyncActionResponse fromXml(String xml) {
        if (Text.isEmpty(xml)) {
            return null;
        }
        Document doc = (Document) XmlUtil.parseXml(xml);
        if (doc == null) {
            return null;
        }
        SyncActionResponse response = new SyncActionResponse();
        response.errorCode = XmlUtil.getElementText(doc, "errorCode");
        response.errorMessage = XmlUtil.getElementText(doc, "errorMessage");
        response.syncToken = XmlUtil.getElementText(doc, "syncToken");
        // When no errorCode text was found, the SOAP fault fields are used instead. errorMessage
        // is then replaced by faultstring, even if an errorMessage element had been read.
        if (Text.isEmpty(response.errorCode)) {
            response.errorCode = XmlUtil.getElementText(doc, "faultcode");
            response.errorMessage = XmlUtil.getElementText(doc, "faultstring");
        }

        // An action is matched against the Action constant names ignoring case. An element whose
        // action text matches no constant leaves the action null.
        for (Node node : elements(doc, "SyncActionItem")) {
            SyncActionItem item = new SyncActionItem();
            String action = XmlUtil.getElementText(node, "action");
            for (SyncActionItem.Action value : SyncActionItem.Action.values()) {
                if (value.name().equalsIgnoreCase(action)) {
                    item.setAction(value);
                }
            }
            item.setTerminalId(XmlUtil.getElementText(node, "terminalId"));
            item.setBatchId(XmlUtil.getElementText(node, "batchId"));
            // Items without a recognised action are dropped, so actionItems can be shorter than
            // the number of SyncActionItem elements.
            if (item.getAction() != null) {
                response.actionItems.add(item);
            }
        }
        // Terminal updates and config items are added whatever their fields hold; only action
        // items are filtered.
        for (Node node : elements(doc, "TerminalUpdateItem")) {
            com.adyen.services.posregistersync.TerminalUpdateItem item = new com.adyen.services.posregistersync.TerminalUpdateItem();
            item.setId(XmlUtil.getElementText(node, "id"));
            item.setTerminalId(XmlUtil.getElementText(node, "terminalId"));
            // The payload is kept as the bytes of its element text, encoded with the platform's
            // default charset.
            item.setSyncData(XmlUtil.getElementText(node, "syncToTerminalData").getBytes());
            response.terminalUpdates.add(item);
        }
        for (Node node : elements(doc, "GenericConfigData")) {
            com.adyen.services.posregistersync.GenericConfigData item = new com.adyen.services.posregistersync.GenericConfigData();
            item.setTerminalId(XmlUtil.getElementText(node, "terminalId"));
            item.setBrandModel(XmlUtil.getElementText(node, "brandModel"));
            item.setVersion(XmlUtil.getElementText(node, "version"));
            item.setSyncData(XmlUtil.getElementText(node, "syncToTerminalData").getBytes());
            // Numeric fields go through toInt, so text that is not an int becomes 0 instead of
            // failing the whole parse.
            item.setInstallOrder(toInt(XmlUtil.getElementText(node, "installOrder")));
            item.setLength(toInt(XmlUtil.getElementText(node, "length")));
            item.setTotalUpdateSegment(toInt(XmlUtil.getElementText(node, "totalUpdateSegment")));
            item.setUpdateSegment(toInt(XmlUtil.getElementText(node, "updateSegment")));
            item.setUpdateTotalLength(toInt(XmlUtil.getElementText(node, "updateTotalLength")));
            response.genericConfigItems.add(item);
        }
        // Logs only the error code and the three list sizes, not the item contents.
        Log.i(logTag, String.format("syncAction answer: errorCode=%s, actions=%s, terminalUpdates=%s, configItems=%s",
                response.errorCode, response.actionItems.size(), response.terminalUpdates.size(), response.genericConfigItems.size()));
        return response;
    }

    /** Elements of that name (namespace prefix stripped as XmlUtil does), in document order. */
    private static List<Node> elements(Node parent, String name) {
        // Depth-first search in document order. A matching element is collected and its subtree is
        // not searched further; any other node is searched recursively. An element nested inside
        // another of the same name is therefore not returned.
        List<Node> result = new ArrayList<Node>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(XmlUtil.stripNamespacePrefix(child.getNodeName()))) {
                result.add(child);
            } else {
                result.addAll(elements(child, name));
            }
        }
        return result;
    }

    /**
     * Trims first, so " 12 " gives 12. Text that is not an int, such as "1.5" or "3000000000"
     * (beyond int range), gives 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getSyncToken() {
        return syncToken;
    }

    /**
     * This getter and the two list getters below return the lists themselves, so changes a caller
     * makes alter this response.
     */
    public List<SyncActionItem> getActionItems() {
        return actionItems;
    }

    public List<com.adyen.services.posregistersync.TerminalUpdateItem> getTerminalUpdates() {
        return terminalUpdates;
    }

    public List<com.adyen.services.posregistersync.GenericConfigData> getGenericConfigItems() {
        return genericConfigItems;
    }
}
