package com.fenvevo.merchant.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.fenvevo.merchant.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();
    public static final int DEFAULT_IMAGE_WIDTH = 1024;
    public static final int DEFAULT_IMAGE_HEIGHT = 768;

    /**
     * This will decode bitmap images, so they use less memory and save what we want.
     */
    public static Bitmap getScaledBitmap(File file, int reqWidth, int reqHeight) {
        try {
            InputStream inputStream = new FileInputStream(file);
            // The first stream is used up by the sampling calculation, so a new stream is opened
            // for the real decode.
            BitmapFactory.Options options = Utils.calculateSamplingSize(
                    new BitmapFactory.Options(), inputStream, reqWidth, reqHeight);
            inputStream.close();

            InputStream decodeStream = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(decodeStream, null, options);
            } finally {
                decodeStream.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a Bitmap drawable from its encoded form and returns it.
     * @param context the application context
     * @param encodedImageData a String containing the encoded bitmap image
     * @return a bitmap drawable containing the image
     */
    public static BitmapDrawable decodeBitmapImage(Context context, String encodedImageData) {
        // BitmapFactory returns null for bytes that are not an image, which leaves the drawable
        // empty.
        byte[] decodedImage = Base64.decode(encodedImageData, Base64.DEFAULT);

        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * This will retrieve an image url from a Map<String, String> linking density folder
     * names to URLs.
     * It returns the url for the current screen density configuration.
     * If no URL is found for xxxhdpi, the xxhdpi URL is returned instead.
     */
    public static String getImageUrlForScreenConfiguration(Context context,
                                                           Map<String, String> imageUrls) {
        final String imageFolder = context.getString(R.string.setting_image_folder);
        String url = imageUrls.get(imageFolder);
        // There is only one fallback step, from xxxhdpi to xxhdpi. Any other missing density
        // returns null.
        if (url == null && imageFolder.equals("xxxhdpi")) {
            //Fall back to the next lower density
            url = imageUrls.get("xxhdpi");
        }
        return url;
    }

    /**
     * options must already hold the image bounds. Example: 4000x3000 against 1024x768 gives halves
     * of 2000x1500. A factor of 2 still fits (2000≥1024, 1500≥768) and 4 does not, so the result
     * is 2. An image no larger than requested gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int fixWidth, int fixHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > fixHeight || width > fixWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= fixHeight
                    && (halfWidth / inSampleSize) >= fixWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
