/*
 * Holds one server-described input field: its title, input type, keyboard, default and allowed
 * values, placeholder, validation, accessories, and hashing and masking flags. Values are written
 * through protected setters and read through public getters. KeyboardType turns the field's
 * keyboard choice into an Android InputType bit set and reports whether the input is raw. Because
 * the class extends RefEntity, each field also carries a ref, which Section.getField uses to find
 * it.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.InputType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Data model for a single field a user can input data into.
 */
public class Field extends RefEntity implements Serializable {

    /**
     * Only one input type, TEXT, is defined, and getType returns null when none was set.
     */
    public enum Type {
        TEXT
    }

    /**
     * Each constant pairs an Android InputType value with a rawInput flag. Only NUMPAD is marked
     * raw, and TEXT and DEFAULT map to the same plain text class.
     */
    public enum KeyboardType {
        PHONE(InputType.TYPE_CLASS_PHONE, false),
        TEXT(InputType.TYPE_CLASS_TEXT, false),
        NUMPAD(InputType.TYPE_CLASS_NUMBER, true),
        DEFAULT(InputType.TYPE_CLASS_TEXT, false),
        /**
         * EMAIL ORs the text class with the email-address variation, so the resulting input type
         * carries both bits.
         */
        EMAIL(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);

        private int keyboardType;
        private boolean rawInput;

        KeyboardType(int androidKeyboardType, boolean rawData) {
            keyboardType = androidKeyboardType;
            rawInput = rawData;
        }

        /** @return the android input type the keyboard type maps to. */
        public final int getType() {
            return keyboardType;
        }

        /**
         * @return true if the user input is not straight mapped to the output.
         * */
        public final boolean isRawInput() {
            return rawInput;
        }
    }

    private String title;
    private Type type;
    /**
     * Starts as DEFAULT, so a field whose keyboard was never given still maps to TYPE_CLASS_TEXT
     * rather than returning null.
     */
    private KeyboardType keyboardType = KeyboardType.DEFAULT;
    private boolean disabled;
    private String defaultValue;

    /**
     * May be null, and getPossibleValues returns it as is without substituting an empty list.
     */
    private List<String> possibleValues;
    private String placeholderText;
    private Validation validation;
    private List<Accessory> accessories;
    private boolean hashed;
    private boolean masked;
    private String infoUrl;

    public String getInfoUrl() {
        return infoUrl;
    }

    protected void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }


    public String getTitle() {
        return title;
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the input type of this field.
     */
    public Type getType() {
        return type;
    }

    protected void setType(Type type) {
        this.type = type;
    }

    public KeyboardType getKeyboardType() {
        return keyboardType;
    }

    public boolean isDisabled() {
        return disabled;
    }

    protected void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    protected void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<String> getPossibleValues() {
        return possibleValues;
    }

    protected void setPossibleValues(List<String> possibleValues) {
        this.possibleValues = possibleValues;
    }

    public String getPlaceholderText() {
        return placeholderText;
    }

    protected void setPlaceholderText(String placeholderText) {
        this.placeholderText = placeholderText;
    }

    public Validation getValidation() {
        return validation;
    }

    protected void setValidation(Validation validation) {
        this.validation = validation;
    }

    public List<Accessory> getAccessories() {
        // A missing list is replaced by the shared immutable empty list and stored, so later calls
        // and hasAccessories see an empty list instead of null. Adding to that list throws
        // UnsupportedOperationException.
        if (accessories == null) {
            this.accessories = Collections.emptyList();
        }
        return accessories;
    }

    protected void setAccessories(List<Accessory> accessories) {
        this.accessories = accessories;
    }

    /**
     * Indicates if the value of this field should be hashed.
     */
    public boolean isHashed() {
        return hashed;
    }

    protected void setHashed(boolean hashed) {
        this.hashed = hashed;
    }

    /**
     * Indicates if the value of this field should be masked.
     */
    public boolean isMasked() {
        return masked;
    }

    protected void setMasked(boolean masked) {
        this.masked = masked;
    }

    /** @return true if this field has at least one accessory. */
    public boolean hasAccessories() {
        // Goes through getAccessories rather than the field, so a missing list counts as having no
        // accessories instead of throwing.
        return !getAccessories().isEmpty();
    }

    /**
     * A field without validation data returns false here, while getValidation returns null.
     */
    public boolean hasValidation() {
        return (validation != null);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Field{");
        sb.append("title='").append(title).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", keyboardType='").append(keyboardType).append('\'');
        sb.append(", disabled=").append(disabled);
        sb.append(", defaultValue='").append(defaultValue).append('\'');
        sb.append(", possibleValues=").append(possibleValues);
        sb.append(", placeholderText='").append(placeholderText).append('\'');
        sb.append(", validation=").append(validation);
        // Reads the field directly, so it prints null if getAccessories has not yet replaced a
        // missing list.
        sb.append(", accessories=").append(accessories);
        sb.append(", hashed=").append(hashed);
        sb.append(", masked=").append(masked);
        sb.append(", infoUrl='").append(infoUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
