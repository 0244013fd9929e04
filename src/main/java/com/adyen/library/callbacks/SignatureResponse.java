/*
 * Holds the app's yes or no on a signature and the image bytes. Its toString keeps the image
 * itself out of the text.
 */
package com.adyen.library.callbacks;

/**
 * The app's answer to a signature request: approved or not, and the signature image.
 */
public class SignatureResponse extends GenericCallbackResponse {

    private boolean approved;
    /**
     * The array is stored as passed, not copied.
     */
    private byte[] signatureData;

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public byte[] getSignatureData() {
        return signatureData;
    }

    public void setSignatureData(byte[] signatureData) {
        this.signatureData = signatureData;
    }

    /**
     * Prints only the image size: a 2048-byte array shows as "2048 bytes" and null as "none".
     */
    @Override
    public String toString() {
        return "SignatureResponse [approved=" + approved + ", signatureData="
                + (signatureData == null ? "none" : signatureData.length + " bytes") + "]";
    }
}
