/*
 * Common form of every reader error: a single integer code.
 */
package com.fenvevo.readerlib.model;

public interface ReaderError {
    int getErrorCode();
}
