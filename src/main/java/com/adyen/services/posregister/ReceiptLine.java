package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapEnumVersion;
import org.adyen.mvesoap.annotations.SoapEnumVersions;
import org.adyen.mvesoap.annotations.SoapVersion;

/**
 * Equality, hashing and ordering all use position alone. Two lines at position 3 with different
 * values are equal, so a HashSet or TreeSet keeps only one of them.
 */
public class ReceiptLine implements Comparable {

    @SoapEnumVersions(values = {
            @SoapEnumVersion(addedInVersion = 10, in = "ImageJPEG", beforeAdded = "ImageBMP"),
            @SoapEnumVersion(addedInVersion = 10, in = "ImagePNG", beforeAdded = "ImageBMP"),
            @SoapEnumVersion(addedInVersion = 10, in = "ImageSVG", beforeAdded = "ImageBMP")
    })
    public enum Format {
        Normal,
        Emphasis,
        SignatureArea,
        ImageBMP,
        ImageJPEG,
        ImagePNG,
        ImageSVG

    }


    /**
     * The position of this line within one particular receipt block (header, content or footer)
     **/
    private int position;
    /**
     * Format of the text to be printed
     **/
    private Format format;
    /**
     * Suggested name of the field
     **/
    private String name;
    /**
     * Suggested abbreviation for the field name
     **/
    private String abbreviation;
    /**
     * Formatted value to be printed
     **/
    private String value;

    /**
     * Marked as added in version 12. The label is not part of describe.
     */
    @SoapVersion(addedInVersion = 12)
    private String label;


    /**
     * Signals if the line must be printed
     **/

    @SoapVersion(addedInVersion = 5)
    private boolean mustPrint;

    @Override
    public int compareTo(Object otherLine) {

        // Casts without checking, so comparing with anything but a ReceiptLine throws
        // ClassCastException, and null throws NullPointerException.
        return comparePosition((ReceiptLine) otherLine);
    }

    /**
     * The position of this line within one particular receipt block (header, content or footer)
     *
     * @return The position of this line within one particular receipt block (header, content or footer)
     **/

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Format of the text to be printed
     *
     * @return Format of the text to be printed
     **/

    public Format getFormat() {
        return format;
    }

    /**
     * Format of the text to be printed
     *
     * @param format Format of the text to be printed
     **/
    public void setFormat(Format format) {
        this.format = format;
    }

    /**
     * Suggested name of the field
     *
     * @return Suggested name of the field
     **/

    public String getName() {
        return name;
    }

    /**
     * Suggested name of the field
     *
     * @param name Name of the field
     **/
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Suggested abbreviation for the field name
     *
     * @return Suggested abbreviation for the field name
     **/

    public String getAbbreviation() {
        return abbreviation;
    }

    /**
     * Suggested abbreviation for the field name
     *
     * @param abbreviation Suggested abbreviation for the field name
     **/
    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * Formatted value to be printed
     *
     * @return Formatted value to be printed
     **/

    public String getValue() {
        return value;
    }

    /**
     * Formatted value to be printed
     *
     * @param value Formatted value to be printed
     **/
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Label of this line within the receipt
     *
     * @return Label of this line within the receipt
     */

    public String getLabel() {
        return label;
    }

    /**
     * Label of this line within the receipt
     *
     * @param name Label of this line within the receipt
     **/
    public void setLabel(String name) {
        this.label = name;
    }

    /**
     * Signals if the line must be printed
     *
     * @return Signals if the line must be printed
     **/

    public boolean getMustPrint() {
        return mustPrint;
    }

    /**
     * Signals if the line must be printed
     *
     * @param mustPrint Signals if the line must be printed
     **/
    public void setMustPrint(boolean mustPrint) {
        this.mustPrint = mustPrint;
    }

    public String describe() {

        String abbr = "\tabbreviation: " + abbreviation + "\n";
        String pos = "\tposition    : " + position + "\n";
        String n = "\tname        : " + name + "\n";
        String v = "\tvalue       : " + value + "\n";
        String f = "\tformat      : " + format + "\n";
        String m = "\tmust print  : " + mustPrint + "\n";

        return "Receipt Line\n" + abbr + pos + n + v + f + m;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // Uses exact getClass rather than instanceof, so a subclass instance never equals a plain
        // ReceiptLine.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        } else {

            ReceiptLine rl = (ReceiptLine) obj;
            // Boxes the position to compare by value. Format, name, value and mustPrint do not
            // take part.
            Integer i = getPosition();
            return i.equals(rl.getPosition());
        }


    }

    /**
     * Returns position so that lines equal under equals always share a hash code.
     */
    @Override
    public int hashCode() {
        return position;
    }

    public int comparePosition(ReceiptLine newLine) {
        Integer thisPosition = getPosition();
        Integer newPosition = newLine.getPosition();
        // Integer.compareTo avoids the overflow that subtracting positions could cause. Positions
        // 2 and 5 give a negative result, and equal positions give 0.
        return thisPosition.compareTo(newPosition);
    }

}
