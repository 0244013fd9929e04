/*
 * Kinds of card reader that the library tells apart.
 */
package com.fenvevo.readerlib.model;

public enum ReaderType {
    CHIPSIG,
    PINPLUS_GMX,
    PINPLUS_AIR,
    MIURA_ADYEN_READER
}
