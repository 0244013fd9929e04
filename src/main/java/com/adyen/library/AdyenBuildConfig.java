/*
 * Holds a single public static debug flag, which stays false until some code assigns it at
 * runtime.
 */
package com.adyen.library;

public class AdyenBuildConfig {

    public static boolean debug = false;
}
