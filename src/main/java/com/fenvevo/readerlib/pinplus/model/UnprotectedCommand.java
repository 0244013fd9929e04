/*
 * Holds one command to be sent without protection: its kind, its data as a Base64 string and a
 * timeout value, with value equality over all three fields. Type maps each command kind to a fixed
 * text key, read through getText.
 */
package com.fenvevo.readerlib.pinplus.model;

import android.util.Base64;

import com.fenvevo.readerlib.utils.HexUtils;

public class UnprotectedCommand {

    private Type mType;
    private String mCommandData;
    private int mAppTimeout;

    public UnprotectedCommand(final Type type, final String commandData, int appTimeout) {
        this.mType = type;
        this.mCommandData = commandData;
        mAppTimeout = appTimeout;
    }

    public Type getType() {
        return mType;
    }

    public String getCommandData() {
        return mCommandData;
    }

    public int getAppTimeout() {
        return mAppTimeout;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public String toString() {
        // The command data is decoded from Base64 and printed as hex, not shown as the stored
        // string.
        return "UnprotectedCommand{" +
                "mType='" + mType + '\'' +
                ", mCommandData='" + HexUtils.bsToString(Base64.decode(mCommandData, Base64.DEFAULT), false) + '\'' +
                ", mAppTimeout='" + mAppTimeout + '\'' +
                '}';
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnprotectedCommand that = (UnprotectedCommand) o;

        if (mAppTimeout != that.mAppTimeout)
            return false;
        if (!mCommandData.equals(that.mCommandData))
            return false;
        return mType == that.mType;

    }

    /**
     * Combines the same three fields that equals compares; mType and mCommandData are dereferenced
     * directly here and in equals, so neither may be null.
     */
    @Override
    public int hashCode() {
        int result = mType.hashCode();
        result = 31 * result + mCommandData.hashCode();
        result = 31 * result + mAppTimeout;
        return result;
    }

    /**
     * Each constant carries a fixed lower-case text key, returned unchanged by getText.
     */
    public enum Type {

        CardStatus("card_status"), CardWait("card_wait"),
        DisplayInsertCard("display_text_insert_card"),
        DisplayPleaseWait("display_text_please_wait"),
        DisplayTxAborted("display_text_tx_aborted"),
        EnterProtectedSession("enter_protected_session"), InitTransaction("init");

        private final String mText;

        Type(String text) {
            mText = text;
        }

        public final String getText() {
            return mText;
        }
    }

}
