/*
 * Carries a transaction's code, a nullable boolean result and its TransactionInfo, and moves them
 * across Android Parcels; the Parcel constructor reads fields in exactly the order writeToParcel
 * writes them.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class Transaction implements Parcelable {

    String txCode;
    /**
     * Boxed so three states survive a round trip: true, false and null.
     */
    Boolean txResult;
    TransactionInfo info;

    /**
     * Transaction Code
     *
     * @return transaction code
     */
    public String getTxCode() {
        return txCode;
    }

    /**
     * Transaction Result
     *
     * @return boolean value
     */
    public Boolean getTxResult() {
        return txResult;
    }

    /**
     * Complete transaction info
     *
     * @return TransactionInfo
     */
    public TransactionInfo getTxInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "Transaction{" +
                "txCode='" + txCode + '\'' +
                ", txResult=" + txResult +
                ", info=" + info +
                '}';
    }

    protected Transaction(Parcel in) {
        txCode = in.readString();
        // 2 marks a null result, otherwise 0/1 for false/true
        byte tmpTxResult = in.readByte();
        txResult = tmpTxResult == 2 ? null : tmpTxResult != 0;
        // readValue needs TransactionInfo's class loader to rebuild the nested Parcelable; a null
        // info written by writeValue reads back as null.
        info = (TransactionInfo) in.readValue(TransactionInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(txCode);
        // Mirrors the constructor's decoding: null is written as 2, true as 1, false as 0, all in
        // one byte.
        if (txResult == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (txResult ? 1 : 0));
        }
        dest.writeValue(info);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
