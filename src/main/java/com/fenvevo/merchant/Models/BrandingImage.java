package com.fenvevo.merchant.Models;

/**
 * One resolution of a branding logo.
 */
public class BrandingImage {
    String resolution;
    String url;

    public String getResolution() {
        return resolution;
    }

    public String getUrl() {
        return url;
    }
}
