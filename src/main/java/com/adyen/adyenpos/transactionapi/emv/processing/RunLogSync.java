/*
 * Uploads one LogEvent to the sync service. toXml builds a logSync SOAP envelope from the event,
 * the given merchant account and the app's configured name, which it reads from Preferences.
 * syncLog sends that envelope and parses the reply into a LogSyncResponse. Empty fields are left
 * out through DiagnoseSyncRequest.element. Any failure while building, sending or parsing is
 * logged and makes syncLog return null.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import static com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.DiagnoseSyncRequest.element;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.LogSyncResponse;
import com.adyen.library.LogEvent;
import com.adyen.library.util.LogDiagnose;

import org.xmlpull.v1.XmlSerializer;

import java.io.StringWriter;

/**
 * Uploads the joined log of a transaction to the provider's sync service (logSync).
 */
public class RunLogSync {
    private static final String logTag = "adyen-lib-" + RunLogSync.class.getSimpleName();
    /**
     * The same namespace string that DiagnoseSyncRequest.element writes in, so the wrapper tags
     * and the child elements share one namespace.
     */
    private static final String NS = "http://posregistersync.services.adyen.com";

    /**
     * @return the provider's answer, or null when the upload failed
     */
    public static LogSyncResponse syncLog(LogEvent logEvent, String merchantAccount, Context context) {
        Log.i(logTag, "run LogSync started");
        LogSyncResponse response = null;
        try {
            // The reply is cast to String; any other type throws ClassCastException, which the
            // catch below turns into a null result.
            Object res = RunSoapRequest.exchangeWithSyncService("logSync", toXml(logEvent, merchantAccount, context), context);
            response = LogSyncResponse.parseXml((String) res);
        } catch (Exception e) {
            LogDiagnose.logError(logTag, "", e, false);
        }
        Log.i(logTag, "run LogSync completed");
        return response;
    }

    private static String toXml(LogEvent logEvent, String merchantAccount, Context context) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
        serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
        serializer.startTag(NS, "logSync");
        serializer.startTag(NS, "request");
        // posRegisterId carries the app's configured name, read from a fresh Preferences instance
        // on each call.
        element(serializer, "posRegisterId", new Preferences(context).getAppConfiguredName());
        element(serializer, "merchantAccount", merchantAccount);
        element(serializer, "terminalId", logEvent.getUniqueTerminalId());
        element(serializer, "tenderReference", logEvent.getTenderReference());
        // The timestamp is a nullable Long; null passes null, so the element is omitted rather
        // than written as the text "null". A timestamp of 42 is written as "42".
        element(serializer, "timestamp", logEvent.getTimestamp() != null ? Long.toString(logEvent.getTimestamp()) : null);
        // The event's data goes in as plain text; the serializer escapes any markup characters in
        // it.
        element(serializer, "log", logEvent.getData());
        serializer.endTag(NS, "request");
        serializer.endTag(NS, "logSync");
        serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
        serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
        serializer.endDocument();
        return writer.toString();
    }
}
