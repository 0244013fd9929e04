/*
 * Builds the upload request for a product picture, sending the product id and the bitmap as Base64
 * JPEG data.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.graphics.Bitmap;
import android.util.Base64;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventAddProductPicture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class rpcActionAddProductPicture extends rpcAction {

    // local constants
    private static final String sCommand = "addProductPicture";

    public rpcActionAddProductPicture(int productId, Bitmap pic) {
        super(sCommand, "upload");

        // convert into binary stream
        ByteArrayOutputStream byteOut;
        String fileData = "";
        try {

            byteOut = new ByteArrayOutputStream();
            // Compresses at JPEG quality 75. pic must be non-null, since a null bitmap throws here
            // outside the IOException handler.
            pic.compress(Bitmap.CompressFormat.JPEG, 75, byteOut);
            byteOut.close();

            // Base64.DEFAULT wraps the encoded output with line breaks.
            fileData = Base64.encodeToString(byteOut.toByteArray(), Base64.DEFAULT);

        } catch (IOException e) {
            // send empty file data
        }

        addKV("product_id", productId);
        addKV("file_data", fileData);
        addKV("mime_type", "image/jpeg");

    }

    @Override
    public Class getEventClass() {
        return rpcEventAddProductPicture.class;
    }

}
