/*
 * Parses XML strings into DOM documents and searches them depth-first for the first node whose
 * name matches after a short namespace prefix is dropped. parseXml yields the Document that
 * callers cast and pass to findNode or getElementText, which start at the document element and
 * hand off to the recursive walkers. Both walkers match names through stripNamespacePrefix. Parse
 * failures go to LogDiagnose and give null instead of an exception, while formatXml only writes a
 * pretty-printed copy to the debug log.
 */
package com.adyen.library.util;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.util.Text;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** XmlUtil contains static functions related to xml parsing */
public class XmlUtil {
    private static final String logTag = "adyen-lib-" + XmlUtil.class.getSimpleName();

    /**
    * format xml string and log it for display
    * @param aXml xml string to format
    */
    public static void formatXml(String aXml) {
        // Formatting runs only in debug builds, and null or empty input is skipped, so release
        // builds do no transformer work here.
        if (AdyenBuildConfig.debug && ! Text.isEmpty(aXml)) {
            String output;
            try {
                StreamSource xmlInput = new StreamSource(new StringReader(aXml));
                StringWriter stringWriter = new StringWriter();
                StreamResult xmlOutput = new StreamResult(stringWriter);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                // OutputKeys.INDENT alone does not set the step width; this property asks for two
                // spaces per level on transformers that know the key.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(xmlInput, xmlOutput);
                output = xmlOutput.getWriter().toString();
            } catch (Exception e) {
                LogDiagnose.logException(logTag, "XML could not be formatted: ", e, false);
                // On failure the log line shows the word "xml" in place of the input.
                output = "xml";
            }

            Log.d(logTag, "XML formatted\n" + output);
        }
    }

    /**
     * Returns a Document for well-formed input and null for null, empty or unparsable input, so
     * callers must check for null before casting or using the result.
     */
    public static Object parseXml(String aXml) {
        Object result = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory
                .newInstance();

        if (aXml != null && !"".equals(aXml)) {
            try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(aXml));
                Document doc = db.parse(is);
                result = doc;
            } catch (ParserConfigurationException e) {
                LogDiagnose.logException(logTag, "", e, false);
            } catch (SAXException e) {
                LogDiagnose.logException(logTag, "", e, false);
            } catch (IOException e) {
                LogDiagnose.logException(logTag, "", e, false);
            }
        }

        return result;
    }

    public static Node findNode(Document aDoc, String aNodeName) {

        Node result = null;

        if ( aDoc != null ) {

            NodeList children = aDoc.getChildNodes();

            // With no child nodes there is no document element to walk, so null is returned.
            if (children != null && children.getLength() != 0) {
                result = findNodeRecursive(aDoc.getDocumentElement(), aNodeName);
            }
        }
        Log.i(logTag, "node done 1");

        return result;
    }

    /** Searches the descendants of aNode. */
    public static Node findNode(Node aNode, String aNodeName) {
        return findNodeRecursive(aNode, aNodeName);
    }

    /**
     * Pre-order walk: each child is compared before its subtree, so the earliest match in document
     * order wins, and aNode itself is never compared. aNodeName must be non-null, or the equals
     * call throws.
     */
    public static Node findNodeRecursive(Node aNode, String aNodeName) {
        if (aNode != null) {
            NodeList children = aNode.getChildNodes();

            if (children != null && children.getLength() != 0) {

                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (aNodeName.equals(stripNamespacePrefix(child
                            .getNodeName()))) {
                        return child;
                    } else if (child.hasChildNodes()) {
                        // For example, "faultstring" inside Envelope/Body/Fault is found at depth
                        // three once the Envelope and Body branches have been descended.
                        child = findNodeRecursive(child, aNodeName);
                        if (child != null)
                            return child;
                    }
                }
            }
        }
        return null;
    }

    public static String getElementText(Document aDoc, String aNodeName) {
        String result = "";

        if ( aDoc != null ) {

            NodeList children = aDoc.getChildNodes();

            if (children != null && children.getLength() != 0) {
                // Stays "" when the document has no children, and never null from this path.
                result = getTextRecursive(aDoc.getDocumentElement(), aNodeName);
            }
        }

        return result;
    }

    /** Text of the first descendant of aNode with that name, or "". */
    public static String getElementText(Node aNode, String aNodeName) {
        return getTextRecursive(aNode, aNodeName);
    }

    /**
     * Returns "" when nothing matches. A nested match with empty text is treated like no match and
     * the search moves on to later siblings, while a direct child match returns its text even when
     * empty.
     */
    public static String getTextRecursive(Node aNode, String aNodeName) {
        String result = "";

        if (aNode != null) {
            NodeList children = aNode.getChildNodes();

            if (children != null && children.getLength() != 0) {
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (aNodeName.equals(stripNamespacePrefix(child
                            .getNodeName()))) {
                        // getTextContent joins the text of all descendants, so a matched element
                        // with nested children yields their combined text.
                        return child.getTextContent();
                    } else if (child.hasChildNodes()) {
                        result = getTextRecursive(child, aNodeName);
                        if (result != null && result.length() > 0)
                            return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only a colon at index 2 or 3 counts as a prefix end: "ns1:Body" and "env:Body" become
     * "Body", but "soap:Fault" (colon at 4) and "SOAP-ENV:Body" stay unchanged, and names without
     * a colon pass through.
     */
    public static String stripNamespacePrefix(String aString) {
        String result = aString;
        if ( result != null ) {
            int position = result.indexOf(":");
            if ( position == 2 ) { // two-letter prefix
                result = result.substring( position +1, result.length() );
            } else if ( position == 3 ) { // three-letter prefix
                result = result.substring( position +1, result.length() );
            }
        }
        return result;
    }
}
