package com.adyen.library.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.LogEvent;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.real.tasks.StoreLogTask;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.w3c.dom.Document;

public class Util {
    private static final String logTag = "adyen-lib-" + Util.class.getSimpleName();
    private static final Pattern numberPattern = Pattern.compile("(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final List<Pair<String,String>> pendingLogEvents = new ArrayList<>();

    public static InitiatedTransaction.CardScheme cardSchemeFromAid(String aid) {
        InitiatedTransaction.CardScheme result = null;
        if ( aid != null ) {
            if ( aid.startsWith("A0000000031010") ) {
                result = InitiatedTransaction.CardScheme.VISA_VISA;
            } else if (aid.startsWith("A0000000032010") ) {
                result = InitiatedTransaction.CardScheme.VISA_Electron;
            } else if ( aid.startsWith("A0000000031020") ) {
                result = InitiatedTransaction.CardScheme.VISA_V_PAY;
            } else if (aid.startsWith("A0000000038010") ) {
                result = InitiatedTransaction.CardScheme.VISA_PLUS;
            } else if ( aid.startsWith("A0000000041010") ) {
                result =  InitiatedTransaction.CardScheme.MasterCard_MasterCard;
            } else if (aid.startsWith("A0000000049999") ) {
                result = InitiatedTransaction.CardScheme.MasterCard_MasterCard;
            } else if ( aid.startsWith("A0000000043060") ) {
                result = InitiatedTransaction.CardScheme.MasterCard_Maestro;
            } else if ( aid.startsWith("A0000000046000") ) {
                result = InitiatedTransaction.CardScheme.MasterCard_Cirrus;
            } else if ( aid.startsWith("A0000000050001") ) {
                result = InitiatedTransaction.CardScheme.MasterCard_MaestroUK;
            } else if ( aid.startsWith("A0000000050002") ) {
                result = InitiatedTransaction.CardScheme.Solo;
            } else if ( aid.startsWith("A00000002501") ) {
                result = InitiatedTransaction.CardScheme.AmericanExpress;
            } else if ( aid.startsWith("A0000005241010") ) {
                result = InitiatedTransaction.CardScheme.RuPay;
            } else if ( aid.startsWith("A0000001523010") ) {
                result = InitiatedTransaction.CardScheme.Discover;
            } else if ( aid.startsWith("A0000002771010") ) {
                result = InitiatedTransaction.CardScheme.interac;
            } else if ( aid.startsWith("A0000000651010") ) {
                result =  InitiatedTransaction.CardScheme.JCB;
            } else if ( aid.startsWith("A0000000291010") ) {
                result = InitiatedTransaction.CardScheme.Link;
            } else if ( aid.startsWith("A00000001211010") ) {
                result = InitiatedTransaction.CardScheme.Dankort;
            } else if ( aid.startsWith("A00000001410001") ) {
                result = InitiatedTransaction.CardScheme.CoGeBan;
            } else if ( aid.startsWith("A00000001544442") ) {
                result = InitiatedTransaction.CardScheme.Banrisul;
            } else if ( aid.startsWith("A0000003591010028001") ) {
                result = InitiatedTransaction.CardScheme.ZKA;
            } else if ( aid.startsWith("A0000000421010") ) {
                result = InitiatedTransaction.CardScheme.CB;
            } else if ( aid.startsWith("A000000003") ) {
                result = InitiatedTransaction.CardScheme.VISA_VISA;
            } else if ( aid.startsWith("A000000004") ) {
                result =  InitiatedTransaction.CardScheme.MasterCard_MasterCard;
            } else if ( aid.startsWith("A000000025") ) {
                result =  InitiatedTransaction.CardScheme.AmericanExpress;
            }
        }
        Log.i(logTag, "AID[" + aid + "] converted into Cardscheme[" + result + "]");
        return result;
    }

    /**
     * Extract faultstring from SOAP Fault XML message.
     * @param xml XML message
     * @return Fault text. Empty if none could be found or the XML could not be parsed, NULL if xml is NULL.
     */
    public static String getFaultString(String xml) {
        String result = null;
        if ( xml != null ) {
            Document doc = (Document) XmlUtil.parseXml(xml);
            result = XmlUtil.getElementText(doc, "faultstring");
        }
        return result;
    }

    /** Extracts html content
     * @param aHtml html
     * @return html-heading + http-status, returns NULL if none could be found
     */
    public static String extractHtmlMessage(String aHtml) {
        String text;
        // filter html message elements based upon the
        // body of the message
        if ( aHtml != null && aHtml.startsWith("<html>")) {
            if ( aHtml.contains("HTTP Status") ) {
                int pos = aHtml.indexOf("HTTP Status");
                text = aHtml.substring(pos, pos + "HTTP Status".length() + 4);
            } else {
                if ( aHtml.contains("<h1>") && aHtml.contains("</h1>")) {
                    text = aHtml.substring(aHtml.indexOf("<h1>") + 4, aHtml.indexOf("</h1>"));
                } else {
                    text = null;
                }
            }
        } else {
            text = null;
        }
        return text;
    }

    /**
     * Truncate string for log
     * @param aString String
     * @return truncated String
     */
    public static String truncateForLog(String aString) {
        int size = 32;
        return aString != null && aString.length() > size*4 ? new StringBuffer(aString.substring(0, size))
            .append(String.format("... %s characters not shown ...", aString.length() - size*2))
            .append(aString.substring(aString.length()-size, aString.length())).toString() : aString;
    }

    /**
     * Parse the first int in aString, using pattern to find <n>\d</n> s.t.
     * if aString =99%&$xy122a; the number returned will be 99
     * @param aString  for find integer characters
     * @return first integer found in aString or -1 if non were found
     */
    public static int parseFirstInt(String aString) {
        int result = -1;

        if (aString != null && ! "".equalsIgnoreCase(aString)) {

            Matcher m = numberPattern.matcher(aString);

            // search
            if (m.find()) {

                // return match of capturing group 1, e.g $1
                String numberStr = m.group(1);
                try {
                    result = Integer.parseInt(numberStr);
                } catch (Exception e) { }
            }
        }

        return result;
    }

    /**
     * Strips java exception prefix from strings if present
     * @param aStr - String with possible java.exception.Exception prefix, e.g.:
     * java.lang.IllegalArgumentException: aStr
     * @return aStr with java.exception.Exception prefix removed
     */
    public static String stripExceptionPrefix(String aStr) {
        String result = aStr;
        if (result != null && result.contains("Exception:")) {
            int pos = result.indexOf("Exception:");
            result = result.substring( pos + "Exception:".length());
        }
        return result;
    }

    /**
     * Joins strings into one string separated by separator
     * @param aStringList list of strings to join
     * @param aSeparator String separator
     * @return joined string, or empty string if the list is NULL or empty
     */
    public static String joinStrings(List<String> aStringList, String aSeparator) {
        String result;
        if (aStringList == null || aStringList.isEmpty()) {
            result = "";
        } else {
            result = new String();
            for (String item : aStringList) {
                result += item + aSeparator;
            }
            result = result.substring(0, result.length() - aSeparator.length());
        }
        return result;
    }

    /**
     * Splits string into list
     * @param aString to split
     * @param aSeparator string separator
     * @return string list, or a list holding one empty string if aString is NULL
     */
    public static List<String> splitToList(String aString, String aSeparator) {
        List<String> result;
        if (aString == null) {
            result = Arrays.asList("");
        } else {
            result = Arrays.asList(aString.split(aSeparator));
        }
        return result;
    }

    /**
     * @param aState TenderStates
     * @return True if state is a final state, meaning Webservice request is done. <b>Note</b>TenderState.null is
     *      also treated as a final state
     */
    public static boolean isFinalState(TenderStates aState) {
        return aState == null
            || TenderStates.APPROVED == aState
            || TenderStates.DECLINED == aState
            || TenderStates.CANCELLED == aState
            || TenderStates.ERROR == aState;
    }

    /**
     * @return Return array of ProcessingState names, s.t. caller does not need to know about ProcessingState class
     */
    public static String[] getFinalStateNames() {
        return new String[] { ProcessingState.Processed.name(), ProcessingState.Reversed.name()};
    }

    /**
     * @return Return array of ProcessingState names, s.t. caller does not need to know about ProcessingState class
     */
    public static String[] getInProgressStateNames() {
        return new String[] { ProcessingState.InProgress.name()};
    }


    /**
     * Service helper to decide how to execute an asynctask; executeOnExecutor is only
     * supported from API 11 (Honeycomb)
     * @param anAsyncTask       Async task
     **/
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void executeTask(AsyncTask<Void,Void,Void> anAsyncTask) {
        if (Build.VERSION.SDK_INT >= 11) {
            anAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            anAsyncTask.execute((Void[])null);
        }
    }

    /** build a dto refundData object from current payment info object
     * @param aPaymentInfo payment information
     * @return RefundData dto object
     */
    public static RefundData buildRefundData(Payment aPaymentInfo) {
        RefundData result = new RefundData();

        result.setPspReference(aPaymentInfo.getTid());
        result.setOriginalReference(aPaymentInfo.getTid());
        result.setAmount(aPaymentInfo.getAmount());

        result.setTerminalId(aPaymentInfo.getDeviceId());

        result.setTenderReference(aPaymentInfo.getTenderReference());

        result.setOrderReference(aPaymentInfo.getSessionId());

        // refund by paymentId reference or transactionId
        String trxRef = null;
        if (!Text.isEmpty(aPaymentInfo.getPaymentId())) {
            // paymentId reference was supplied
            trxRef = aPaymentInfo.getPaymentId();
        } else {
            // try parsing a transaction id from the reference
            int trxId = Util.parseFirstInt(aPaymentInfo.getSessionId());
            if ( trxId > -1 ) {
                trxRef = String.format(Locale.US, "%08d", trxId);
            }
        }

        // set refund reference info
        if (!Text.isEmpty(trxRef)) {
            result.setPaymentReference(trxRef);

            // an 8-digit reference has its first three digits dropped
            if (trxRef.length() == 8) {
                result.setTerminalReference(String.format("%08d", parseFirstInt(trxRef.substring(3))));
            } else {
                result.setTerminalReference(aPaymentInfo.getSessionId());
            }
        } else {
            result.setPaymentReference(aPaymentInfo.getSessionId());
            result.setTerminalReference(aPaymentInfo.getSessionId());
        }

        return result;
    }

    /**
     * Stores a transaction log event; events without tender reference are kept until one is known
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static synchronized void logTransaction(String trackString, String nexoMsg, String tenderReference) {
        if (Text.isEmpty(tenderReference)) {
            pendingLogEvents.add(new Pair<>( trackString, nexoMsg ));
        } else {
            if (pendingLogEvents.size() > 0) {
                for (Pair<String,String> entry : pendingLogEvents)
                    storeTransactionLog(entry.first, entry.second, tenderReference);
                pendingLogEvents.clear();
            }
            storeTransactionLog(trackString, nexoMsg, tenderReference);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void storeTransactionLog(String trackString, String nexoMsg, String tenderReference) {
        try {
            Context ctx = LibraryReal.getLib().getContext();
            DevicePreferences devPref = new DevicePreferences(ctx);
            LogEvent logEvent = new LogEvent()
                .setLogType(LogEvent.LogType.TRANSACTION)
                .setTag(trackString)
                .setTenderReference(tenderReference)
                .setUniqueTerminalId( devPref.getTerminalId() )
                .setTimestamp( Long.valueOf(System.currentTimeMillis()) )
                .setData(nexoMsg);
            new StoreLogTask().execute( logEvent );
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void logDiagnose(String trackstring, String message, DiagnoseSyncRequest.EventType eventType, boolean sendToServer, StackTraceElement aStackTrace) {
        try {
            LogEvent logEvent = new LogEvent()
                .setLogType(LogEvent.LogType.DIAGNOSE)
                .setTag(message)
                .setEventType(eventType)
                .setTimestamp( Long.valueOf(System.currentTimeMillis()) )
                .setData(trackstring);
            if ( sendToServer ) {
                Context ctx = LibraryReal.getLib().getContext();
                DevicePreferences devPref = new DevicePreferences(ctx);
                logEvent.setUniqueTerminalId( devPref.getTerminalId() );
            }
            if ( aStackTrace != null ) {
                logEvent.setComponent(String.format("Android lib version:%s, device [model:%s, version:%s, build:%s]",
                        "1.11p24", Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY))
                    .setComponentDetail( aStackTrace.getFileName())
                    .setKey1( aStackTrace.getClassName() )
                    .setKey2( aStackTrace.getMethodName() )
                    .setKey3( Integer.toString( aStackTrace.getLineNumber() ));
            }
            new StoreLogTask().execute( logEvent );
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
    }

    public static long receiptChecksum(Receipt receipt) {
        long receiptChecksum = 0;
        if (receipt != null) {
            List<ReceiptLine> lines = new ArrayList<>();
            if (receipt.getHeader() != null)
                lines.addAll(receipt.getHeader());
            if (receipt.getContent() != null)
                lines.addAll(receipt.getContent());
            if (receipt.getFooter() != null)
                lines.addAll(receipt.getFooter());

            StringBuffer sb = new StringBuffer();
            for (ReceiptLine rl : lines)
                sb.append(rl.getValue());
            CRC32 crc = new CRC32();
            crc.update(sb.toString().getBytes());

            receiptChecksum = crc.getValue();
        }
        return receiptChecksum;
    }

    public static String currentUtcTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }
}
