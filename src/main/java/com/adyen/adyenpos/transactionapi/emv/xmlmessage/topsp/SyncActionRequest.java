/*
 * Serializes a sync-action request as a SOAP envelope with a syncAction/request body in the
 * posregistersync namespace, and renders a matching text summary for logs. Unlike BatchSyncRequest
 * and TransactionSyncRequest, most elements here are optional. Scalar fields are dropped when
 * empty or null, and the SyncItem and ExistingGenericConfigItem lists become wrapper elements only
 * when they hold at least one entry. toXml streams everything through one XmlSerializer into a
 * StringWriter and then logs toLogString; the sequence of calls fixes the order of elements inside
 * request.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Adds XML and log rendering to the inherited sync-action fields and lists, with only a log tag as
 * its own state.
 */
public class SyncActionRequest extends com.adyen.services.posregistersync.SyncActionRequest {

    /**
     * Resolves to "adyen-lib-SyncActionRequest".
     */
    private static final String logTag = "adyen-lib-" + SyncActionRequest.class.getSimpleName();

    /**
     * Creates the xml representation of this message.
     *
     * @return xml representation
     */
    public String toXml() {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Left empty if any serializer call throws, which makes the method return an empty string.
        String xml = "";

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");

            serializer.startTag("http://posregistersync.services.adyen.com", "syncAction");
            serializer.startTag("http://posregistersync.services.adyen.com", "request");

            // posRegisterId is the only scalar written without a check, so it is always present in
            // the request.
            serializer.startTag("http://posregistersync.services.adyen.com", "posRegisterId");
            serializer.text(getPosRegisterId());
            serializer.endTag("http://posregistersync.services.adyen.com", "posRegisterId");

            // optional elements, omitted when empty
            if (!Text.isEmpty(getTerminalId())) {
                serializer.startTag("http://posregistersync.services.adyen.com", "terminalId");
                serializer.text(getTerminalId());
                serializer.endTag("http://posregistersync.services.adyen.com", "terminalId");
            }
            if (!Text.isEmpty(getMerchantAccount())) {
                serializer.startTag("http://posregistersync.services.adyen.com", "merchantAccount");
                serializer.text(getMerchantAccount());
                serializer.endTag("http://posregistersync.services.adyen.com", "merchantAccount");
            }

            // Unlike terminalId and merchantAccount, this field is checked only for null, so an
            // empty string produces an empty includeGenericConfig element.
            if (getIncludeGenericConfig() != null) {
                serializer.startTag("http://posregistersync.services.adyen.com", "includeGenericConfig");
                serializer.text(getIncludeGenericConfig());
                serializer.endTag("http://posregistersync.services.adyen.com", "includeGenericConfig");
            }

            // SyncItems
            List<com.adyen.services.posregistersync.SyncItem> items = getSyncItems();
            // Both null and an empty list skip the content wrapper, so the request never carries
            // an empty content element.
            if (items != null && items.size() > 0) {

                serializer.startTag("http://posregistersync.services.adyen.com", "content");

                for (com.adyen.services.posregistersync.SyncItem item : items) {

                    serializer.startTag("http://posregistersync.services.adyen.com", "SyncItem");

                    serializer.startTag("http://posregistersync.services.adyen.com", "terminalId");
                    // Inside each item, terminalId and batchId are written without the emptiness
                    // check applied to the request-level terminalId.
                    serializer.text(item.getTerminalId());
                    serializer.endTag("http://posregistersync.services.adyen.com", "terminalId");

                    serializer.startTag("http://posregistersync.services.adyen.com", "batchId");
                    serializer.text(item.getBatchId());
                    serializer.endTag("http://posregistersync.services.adyen.com", "batchId");

                    serializer.startTag("http://posregistersync.services.adyen.com", "partial");
                    // The boolean is written as the literal text "true" or "false".
                    serializer.text(item.isPartial() ? "true" : "false");
                    serializer.endTag("http://posregistersync.services.adyen.com", "partial");

                    serializer.endTag("http://posregistersync.services.adyen.com", "SyncItem");
                }

                serializer.endTag("http://posregistersync.services.adyen.com", "content");
            }

            // ExistingGenericConfigItems
            List<ExistingGenericConfigItem> configItems = getExistingConfigItems();
            // Follows the same rule as the sync items: the existingConfigItems wrapper appears
            // only for a non-empty list.
            if (configItems != null && configItems.size() > 0) {

                serializer.startTag("http://posregistersync.services.adyen.com", "existingConfigItems");

                for (ExistingGenericConfigItem configItem : configItems) {

                    serializer.startTag("http://posregistersync.services.adyen.com", "ExistingGenericConfigItem");

                    String brandModel = configItem.getBrandModel();
                    serializer.startTag("http://posregistersync.services.adyen.com", "brandModel");
                    // A null brand model becomes empty text, so every ExistingGenericConfigItem
                    // carries a brandModel element; for example, null yields an empty brandModel
                    // tag.
                    serializer.text(brandModel != null ? brandModel : "");
                    serializer.endTag("http://posregistersync.services.adyen.com", "brandModel");

                    // Unlike brandModel, version is left out entirely when Text.isEmpty reports it
                    // empty.
                    if (!Text.isEmpty(configItem.getVersion())) {
                        serializer.startTag("http://posregistersync.services.adyen.com", "version");
                        serializer.text(configItem.getVersion());
                        serializer.endTag("http://posregistersync.services.adyen.com", "version");
                    }

                    serializer.endTag("http://posregistersync.services.adyen.com", "ExistingGenericConfigItem");
                }

                serializer.endTag("http://posregistersync.services.adyen.com", "existingConfigItems");
            }

            // Closing tags mirror the opening order: request, syncAction, Body, then Envelope.
            serializer.endTag("http://posregistersync.services.adyen.com", "request");
            serializer.endTag("http://posregistersync.services.adyen.com", "syncAction");

            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            serializer.endDocument();
            // Read after endDocument so that all closing tags are flushed into the writer.
            xml = writer.toString();
        } catch (Exception e) {
            // The exception is logged and swallowed, and execution continues to the log call and
            // the return.
            LogDiagnose.logException(logTag, "", e, false);
        }
        XmlUtil.formatXml(xml);
        Log.i(logTag, toLogString());
        return xml;
    }

    /**
     * Prints every scalar without a check, so fields that toXml leaves out show up here as "null"
     * or blank. List entries are printed under the same non-empty checks as in toXml.
     */
    public String toLogString() {

        StringBuffer s = new StringBuffer();

        s.append("\n\nSyncActionRequest\n");
        s.append("-----------------\n");
        s.append("posRegisterId       : " + getPosRegisterId() + "\n");
        s.append("terminalId       : " + getTerminalId() + "\n");
        s.append("merchantAccount       : " + getMerchantAccount() + "\n");
        s.append("includeGenericConfig: " + getIncludeGenericConfig() + "\n");

        // getSyncItems is called again for the null check, the size check and the loop, so the
        // summary reflects whatever the getter returns on each call.
        if (getSyncItems() != null && getSyncItems().size() > 0) {
            for (com.adyen.services.posregistersync.SyncItem item : getSyncItems()) {
                s.append("syncItem\n");
                s.append("terminalId        : " + item.getTerminalId() + "\n");
                s.append("batchId           : " + item.getBatchId() + "\n");
                s.append("partial           : " + (item.isPartial() ? "true" : "false") + "\n");
            }
        }

        // Version is printed even when toXml would leave it out, so an omitted version appears
        // here as "null" or blank.
        if (getExistingConfigItems() != null && getExistingConfigItems().size() > 0) {
            for (ExistingGenericConfigItem configItem : getExistingConfigItems()) {
                s.append("existingGenericConfigItem\n");
                s.append("brandModel        : " + configItem.getBrandModel() + "\n");
                s.append("version           : " + configItem.getVersion() + "\n");
            }
        }

        s.append("-----------------\n");
        return s.toString();
    }
}
