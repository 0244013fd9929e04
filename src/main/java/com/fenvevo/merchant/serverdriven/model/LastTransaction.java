package com.fenvevo.merchant.serverdriven.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * The merchant's previous payment, used to warn about charging the same card twice.
 */
public class LastTransaction implements Serializable {
    @SerializedName("last_4_digits")
    private String last4Digits;
    private int status;
    private double amount;
    private Date timeStamp;

    public String getLast4Digits() {
        return last4Digits;
    }

    public int getStatus() {
        return status;
    }

    public double getAmount() {
        return amount;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
