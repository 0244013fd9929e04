/*
 * Checks a connected card reader's reported name and software version against a server-provided
 * allowed list, and returns the matching Reader entry or null. Outside production, a name with
 * "(TEST)" appended is also accepted.
 */
package com.fenvevo.merchant.util;

import android.support.annotation.NonNull;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.serverdriven.model.Reader;

import java.util.List;

public class ReaderAllowedUtils {
    /**
     * Loops over allowed list and compares names (might include TEST) + version
     */
    public static Reader findAllowedReader(@NonNull List<Reader> allowedReaders,
                                           @NonNull String receivedReaderName,
                                           @NonNull String receivedReaderVersion) {
        // When PinPlus is selected, the list and the reported name and version are ignored
        // entirely.
        if (CoreState.isPinPlusSelected()) {
            return Reader.PIN_PLUS_READER;
        }
        boolean isProductionEnv = CoreState.Instance().isProductionEnvironment();
        // Readers are checked in list order, and the first entry matching both name and version
        // wins.
        for (Reader reader : allowedReaders) {
            if (isReaderNameSupported(receivedReaderName, reader, isProductionEnv)) {
                //Found right name
                for (String version : reader.getVersionAndroid()) {
                    // Versions must match exactly; a reader whose name matches but whose version
                    // is not listed lets the search go on to later entries.
                    if (version.equals(receivedReaderVersion)) {
                        //Found right PIN reader
                        return reader;
                    }
                }
            }
        }
        return null;
    }

    private static boolean isReaderNameSupported(String receivedReaderName, Reader reader, boolean isProductionEnv) {
        // The suffix is appended with no space, so a description "Reader" also matches
        // "Reader(TEST)", but only when not in production.
        return reader.getDescription().equals(receivedReaderName) || //standard deviceModel
                !isProductionEnv && (reader.getDescription() + "(TEST)").equals(receivedReaderName);//deviceModel(TEST)
    }
}
