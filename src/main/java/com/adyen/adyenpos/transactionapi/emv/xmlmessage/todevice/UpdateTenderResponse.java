/*
 * Parses a SOAP update-tender reply into a response object and logs its summary. Both references
 * are copied exactly as the XML lookup returns them. The poll interval and the result code are set
 * only when their text is non-null and non-empty.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.UpdateResultCodes;

import org.w3c.dom.Document;

public class UpdateTenderResponse extends com.adyen.services.posregister.UpdateTenderResponse {
    private static final String logTag = "adyen-lib-" + UpdateTenderResponse.class.getSimpleName();

    public static UpdateTenderResponse fromXml(String xml) {
        UpdateTenderResponse s = new UpdateTenderResponse();

        Document doc = (Document) XmlUtil.parseXml(xml);

        s.setTenderReference(XmlUtil.getElementText(doc, "tenderReference"));
        s.setRequestReference(XmlUtil.getElementText(doc, "requestReference"));

        try {
            String pollSeconds = XmlUtil.getElementText(doc, "nextTenderStatusPollSeconds");
            // A non-numeric poll value is logged, and nextPollSeconds keeps whatever value the
            // object already had instead of failing the parse.
            if (pollSeconds != null && !"".equals(pollSeconds))
                s.setNextPollSeconds(Long.valueOf(pollSeconds));
        } catch (NumberFormatException e) {
            Log.i(logTag, "could not get nexttenderstatuspollseconds", e);
        }

        String resultCode = XmlUtil.getElementText(doc, "resultCode");
        if (resultCode != null && !"".equals(resultCode))
            s.setResultCode(UpdateResultCodes.valueOf(resultCode));
        Log.i(logTag, s.summarise());
        return s;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String summarise() {
        return (super.summarise());
    }
}
