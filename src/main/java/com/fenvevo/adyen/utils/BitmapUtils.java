/*
 * Helpers for Bitmap work: encoding a bitmap into a byte array in a chosen format, flattening it
 * onto a solid background colour, and shrinking it so that its longer side fits a limit while
 * keeping its aspect ratio.
 */
package com.fenvevo.adyen.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Uses the highest quality, 100.
     */
    public static byte[] compressBitmap(Bitmap bitmap,
                                        Bitmap.CompressFormat format) {
        return compressBitmap(bitmap, format, 100);
    }


    public static byte[] compressBitmap(Bitmap bitmap,
                                        Bitmap.CompressFormat format,
                                        int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The stream is held in memory, so toByteArray still returns the encoded bytes after
        // close.
        try {
            bitmap.compress(format, quality, byteArrayOutputStream);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * The colour is painted first and the source is drawn over it at the origin, so the source's
     * transparent pixels show the background colour.
     */
    public static Bitmap createBitmapWithBackground(Bitmap source, int backgroundColor) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(source, 0, 0, null);
        return output;
    }

    public static Bitmap scaleBitmapIfNeeded(Bitmap bitmap, int maxDimension) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int maxOriginalDimension = Math.max(originalHeight, originalWidth);
        // Returns the same instance when no scaling is needed. For example, 4000x3000 with a limit
        // of 1000 gives ratio 0.25 and a 1000x750 result. The int casts truncate fractional sizes.
        if (maxOriginalDimension > maxDimension) {
            float ratio = ((float) maxDimension) / maxOriginalDimension;
            return Bitmap.createScaledBitmap(bitmap, (int)(originalWidth * ratio), (int)(originalHeight * ratio), false);
        }
        return bitmap;
    }
}
