/*
 * Describes one downloadable firmware build: firmware and signature URLs, an integer version and
 * an optional deadline. It can be passed between Android components as a Parcelable. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so both must change
 * together.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FirmwareFile implements Parcelable {

    String firmwareUrl;
    String signatureUrl;

    int firmwareVsnInt;

    Date mandatoryBy;

    public String getFirmwareUrl() {
        return firmwareUrl;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    public int getFirmwareVsnInt() {
        return firmwareVsnInt;
    }

    public Date getMandatoryBy() {
        return mandatoryBy;
    }

    public FirmwareFile() {
    }

    protected FirmwareFile(Parcel in) {

        firmwareUrl = in.readString();
        signatureUrl = in.readString();
        firmwareVsnInt = in.readInt();

        // A value of -1 means a null deadline, matching what writeToParcel writes for null.
        long temp = in.readLong();
        mandatoryBy = temp != -1 ? new Date(temp) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firmwareUrl);
        dest.writeString(signatureUrl);
        dest.writeInt(firmwareVsnInt);
        dest.writeLong(mandatoryBy != null ? mandatoryBy.getTime() : -1L);
    }

    /**
     * Android uses this CREATOR to rebuild single instances and arrays from a parcel.
     */
    public static final Creator<FirmwareFile> CREATOR = new Creator<FirmwareFile>() {
        @Override
        public FirmwareFile createFromParcel(Parcel in) {
            return new FirmwareFile(in);
        }

        @Override
        public FirmwareFile[] newArray(int size) {
            return new FirmwareFile[size];
        }
    };
}
