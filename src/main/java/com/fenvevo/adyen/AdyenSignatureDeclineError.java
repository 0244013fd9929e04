/*
 * Runtime exception carrying a declined signature bitmap; AdyenSignatureListener catches it and
 * attaches the compressed image to an unapproved response.
 */
package com.fenvevo.adyen;

import android.graphics.Bitmap;

class AdyenSignatureDeclineError extends RuntimeException
{
    private final Bitmap signatureImage;

    public AdyenSignatureDeclineError(String detailMessage, Bitmap signatureImage)
    {
        super(detailMessage);
        this.signatureImage = signatureImage;
    }

    public Bitmap getSignatureImage()
    {
        return signatureImage;
    }
}
