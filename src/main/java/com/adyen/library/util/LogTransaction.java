package com.adyen.library.util;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Each method writes to the Android log and also passes the entry to Util.logTransaction under the
 * given transaction id sTid.
 */
public class LogTransaction {
    /**
     * Log Debug
     * @param tag tag: id of place
     * @param msg message
     */
    public static void logDebug(String tag,String msg,String sTid) {
        // Debug output reaches logcat only when AdyenBuildConfig.debug is set, but it is always
        // passed to the transaction log.
        if(AdyenBuildConfig.debug)Log.d(tag,msg);

        Util.logTransaction(tag, msg, sTid);
    }
    /**
     * Log Error
     * @param tag tag: id of place
     * @param msg message
     * @param e error
     */
    public static void logError(String tag,String msg,Throwable e,String sTid) {
        Log.e(tag, msg, e);

        // msg must not be null, because the StringBuffer constructor throws NullPointerException
        // on a null string.
        StringBuffer msgBuffer = new StringBuffer(msg);
        // For our log transaction we want embed the values inside the string
        if(e!=null) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            // The stack trace is appended right after msg with no separator.
            msgBuffer.append(errors.toString());
        }
        Util.logTransaction(tag, msgBuffer.toString(), sTid);
    }

    /**
     * Log Warning
     * @param tag tag: id of place
     * @param msg message
     */
    public static void logWarning(String tag,String msg,String sTid) {
        Log.w(tag, msg);

        Util.logTransaction(tag, msg, sTid);
    }

    /**
     * Log Info
     * @param tag tag: id of place
     * @param msg message
     */
    public static void logInfo(String tag,String msg,String sTid) {
        Log.i(tag, msg);
        
        Util.logTransaction(tag, msg, sTid);
    }
}
