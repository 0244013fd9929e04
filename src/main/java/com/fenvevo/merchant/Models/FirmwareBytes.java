/*
 * Pairs firmware binary bytes with their signature bytes, storing the given arrays without copying
 * them.
 */
package com.fenvevo.merchant.Models;

public class FirmwareBytes {
    private byte[] mSignatureBytes;
    private byte[] mBinaryBytes;

    public FirmwareBytes(byte[] signatureBytes, byte[] binaryBytes) {
        mSignatureBytes = signatureBytes;
        mBinaryBytes = binaryBytes;
    }

    public byte[] getSignatureBytes() {
        return mSignatureBytes;
    }

    public byte[] getBinaryBytes() {
        return mBinaryBytes;
    }
}
