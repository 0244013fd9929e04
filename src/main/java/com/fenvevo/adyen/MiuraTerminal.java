package com.fenvevo.adyen;

import java.io.Serializable;

/**
 * Miura Terminal
 */
@SuppressWarnings("unused")
public class MiuraTerminal implements Serializable {
    /**
     * Type of Miura terminal
     */

    public enum Type {
        /**
         * Miura M06 terminal
         */
        M06,
        /**
         * Miura M10 terminal
         */
        M10
    }

    /**
     * Fields are package-private, so classes in this package can read or change them without the
     * accessors.
     */
    String mName;
    String mAddress;
    Type mType;
    /**
     * The only field with a setter. Nothing here clears the flag on other terminals when one is
     * set.
     */
    boolean mIsDefault;

    /**
     * Create an instance of MiuraTerminal
     *
     * @param name       Name of terminal
     * @param address    Address of terminal
     * @param type       Type of Miura terminal
     * @param isDefault  Flag to denote default Miura terminal
     */
    public MiuraTerminal(String name, String address, Type type, boolean isDefault) {
        // Values are stored as given, with no null checks.
        this.mName = name;
        this.mAddress = address;
        this.mType = type;
        this.mIsDefault = isDefault;
    }

    /**
     * Returns true if this is a default Miura terminal
     */
    public boolean isDefault() {
        return mIsDefault;
    }

    /**
     * Set flag for default Miura terminal
     * @param isDefault  Flag to denote default Miura terminal
     */
    public void setDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }

    /**
     * Returns name of Miura terminal
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns address of Miura terminal
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * Returns type of Miura terminal
     */
    public Type getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "MiuraTerminal{" +
                "mName='" + mName + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mType=" + mType +
                ", mIsDefault=" + mIsDefault +
                '}';
    }
}
