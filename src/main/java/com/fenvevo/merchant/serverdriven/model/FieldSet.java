/*
 * Groups the card-entry fields of one field set: a type string, an ordered list of DisplayType
 * entries, and a map from lowercase names to Field objects. getField converts a DisplayType to its
 * lowercase name and looks that name up in the map, for example EXPIRATION_MONTH becomes
 * "expiration_month".
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Represents a set of known fields for a credit card */
public class FieldSet extends RefEntity implements Serializable {

    public enum DisplayType {
        NAME,
        NUMBER,
        EXPIRATION_MONTH,
        EXPIRATION_YEAR,
        CVV;

        /**
         * Lower-casing with Locale.ROOT keeps the name the same on every device locale, which
         * getField relies on for its map key.
         */
        @Override
        public final String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private String type;
    private List<DisplayType> display;
    private Map<String, Field> fields;

    public String getType() {
        return type;
    }

    public List<DisplayType> getDisplay() {
        return display;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    /**
     * Returns null when no field is stored under that name, and throws NullPointerException if the
     * fields map was never set.
     */
    public Field getField(DisplayType displayType) {
        return fields.get(displayType.toString());
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("FieldSet{");
        sb.append("fields=").append(fields);
        sb.append(", type='").append(type).append('\'');
        sb.append(", display=").append(display);
        sb.append('}');
        return sb.toString();
    }
}
