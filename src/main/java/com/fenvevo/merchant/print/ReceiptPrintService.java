/*
 * Holds the fixed answers for the receipt printing and cash drawer features that callers query
 * through static methods. Each query method returns false or 0, and each action method has an
 * empty body. Callers therefore always see printing, auto-printing, printer selection and the cash
 * drawer as off, and no receipt is printed or cached.
 */
package com.fenvevo.merchant.print;

import android.support.v4.app.FragmentActivity;

import java.util.Map;

public class ReceiptPrintService {


    public static boolean isPrintingEnabled() {
        return false;
    }

    public static boolean isPrinterSelected() {
        return false;
    }

    public static void openCashDrawer(FragmentActivity activity) {

    }

    public static boolean isCashDrawerEnabled() {
        return false;
    }

    public static boolean isAutoPrintingEnabled() {
        return false;
    }

    public static void printReceiptForUrls(FragmentActivity activity, Map<String, String> imageMultiRes, int receiptPrintCount) {

    }

    public static int getReceiptPrintCount() {
        return 0;
    }

    public static void cacheReceiptImageForTransactionCode(FragmentActivity activity, String receiptInfo) {

    }

    public static void cacheReceiptImageForUrls(FragmentActivity activity, Map<String, String> imageMultiRes) {

    }

    public static void clearCache() {

    }

    public static void printReceiptForTransactionCode(FragmentActivity activity, String receiptInfo) {

    }

    public static void printReceiptForUrls(FragmentActivity activity, Map<String, String> imageMultiRes) {

    }

    /**
     * All four arguments are discarded, so the getters above keep returning false and 0 whatever
     * is passed here.
     */
    public static void storePreferences(boolean printingEnabled, boolean cashdrawerEnabled, int copies, boolean autoPrintingEnabled) {

    }
}
