/*
 * Holds one logo variant's type, usage, size limits and image list, filled from JSON through the
 * Gson field names, and picks an image URL for a given usage and resolution.
 */
package com.fenvevo.merchant.Models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BrandingLogo {
    String type = null;

    @SerializedName("maxwidth")
    int maxWidth = 0;

    @SerializedName("maxheight")
    int maxHeight = 0;

    String usage;

    List<BrandingImage> images = null;

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public List<BrandingImage> getImages() {
        return images;
    }

    public String getType() {
        return type;
    }

    public String getUsage() {
        return usage;
    }

    /**
     * Returns the URL of the first image whose resolution matches case-insensitively and whose URL
     * is non-empty and starts with "http". A usage mismatch, a null or empty list, or no match
     * gives null. _usage is dereferenced first, so it must not be null.
     */
    public String getImageUrlForUsageAndResolution(String _usage, String imageResolution) {
        if (_usage.equalsIgnoreCase(getUsage()) && getImages() != null && !getImages().isEmpty()) {
            for (BrandingImage image : getImages()) {
                if (image.getResolution().equalsIgnoreCase(imageResolution)) {
                    if (!TextUtils.isEmpty(image.getUrl()) && image.getUrl().startsWith("http")) {
                        return image.getUrl();
                    }
                }
            }
        }
        return null;
    }
}
