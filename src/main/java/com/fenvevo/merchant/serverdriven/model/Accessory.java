/*
 * Describes an accessory image that may go with a button: an image reference, inline image data, a
 * map of image variants, and an optional regex. The regex is compiled lazily into a Pattern that
 * is cached on the object. Equality and hashing use image, imageData and regex only, so two
 * accessories that differ only in their image-variant map are equal.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

public class Accessory implements Serializable{
    private String image;
    private String imageData;
    private String regex;
    private Map<String,String> imageMultiRes;
    /**
     * Cache for getRegexPattern; it stays null while regex is null.
     */
    private Pattern mRegexPattern;

    public String getImage() {
      return image;
    }

    public String getImageData() {
        return imageData;
    }

    public String getRegex() {
        return regex;
    }

    public Map<String, String> getImageMultiRes() {
        return imageMultiRes;
    }

    /**
     * Compiles on the first call with a non-null regex and returns the cached Pattern afterwards.
     * setRegex does not reset the cache, so a regex changed after the first call is not
     * recompiled. An invalid regex makes Pattern.compile throw PatternSyntaxException.
     */
    public Pattern getRegexPattern() {
        if (regex != null && mRegexPattern == null){
            mRegexPattern = Pattern.compile(regex);
        }
        return mRegexPattern;
    }

    protected void setImage(String image) {
        this.image = image;
    }

    protected void setRegex(String regex) {
        this.regex = regex;
    }

    protected void setImageMultiRes(Map<String, String> imageMultiRes) {
        this.imageMultiRes = imageMultiRes;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Accessory{");
        sb.append("image='").append(image).append('\'');
        sb.append(", imageData='").append(imageData).append('\'');
        sb.append(", regex='").append(regex).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Compares the same three fields that hashCode combines, which keeps equal objects' hash codes
     * equal; imageMultiRes and the cached pattern are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Accessory accessory = (Accessory) o;

        if (image != null ? !image.equals(accessory.image) : accessory.image != null) {
            return false;
        }
        if (imageData != null ? !imageData.equals(accessory.imageData) : accessory.imageData != null) {
            return false;
        }
        return regex != null ? regex.equals(accessory.regex) : accessory.regex == null;

    }

    /**
     * Standard 31-multiplier combination, with a null field contributing 0; e.g. all three null
     * gives 0.
     */
    @Override
    public int hashCode() {
        int result = image != null ? image.hashCode() : 0;
        result = 31 * result + (imageData != null ? imageData.hashCode() : 0);
        result = 31 * result + (regex != null ? regex.hashCode() : 0);
        return result;
    }
}
