/*
 * Barcode checks that return false for every input without reading their arguments.
 */
package com.fenvevo.merchant.helpers;

import java.util.regex.Pattern;

public class BarcodeHelper {

    public static boolean isBarcodeInOrder(String barcodeData) {
        return false;
    }

    public static boolean isValidBarcode(Pattern gtinPattern, String data) {
        return false;
    }
}
