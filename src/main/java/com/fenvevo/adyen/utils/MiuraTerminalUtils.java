/*
 * Maps a Miura reader name to its terminal type by substring match, and throws for any other name.
 */
package com.fenvevo.adyen.utils;

import com.fenvevo.adyen.MiuraTerminal;

public class MiuraTerminalUtils {
    public static MiuraTerminal.Type getReaderTypeByName(String readerName){
        // "010-" is tested first, so it decides the type when a name contains several of the
        // markers.
        if (readerName.contains("010-")) {
            return MiuraTerminal.Type.M10;
        } else if (readerName.contains("006-") || readerName.contains("016-")) {
            return MiuraTerminal.Type.M06;
        }
        throw new IllegalStateException("Does not recognized " + readerName + " as a valid Miura reader s/n");
    }
}
