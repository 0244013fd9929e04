package com.adyen.library.util;

import org.w3c.dom.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a SOAP map: entry elements, each with a key and a value element.
 */
public final class XmlMap {

    private XmlMap() {
    }

    /**
     * @return the entries below the node; empty for a null node
     */
    public static Map<String, String> toMap(Node mapNode) {
        Map<String, String> map = new HashMap<String, String>();
        if (mapNode != null) {
            addEntries(mapNode, map);
        }
        return map;
    }

    private static void addEntries(Node node, Map<String, String> map) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if ("entry".equals(XmlUtil.stripNamespacePrefix(child.getNodeName()))) {
                map.put(XmlUtil.getElementText(child, "key"), XmlUtil.getElementText(child, "value"));
            } else {
                addEntries(child, map);
            }
        }
    }
}
