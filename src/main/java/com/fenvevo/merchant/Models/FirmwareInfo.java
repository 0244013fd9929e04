/*
 * Holds a firmware check response read from JSON, namely an up-to-date flag and a list of firmware
 * files. It derives one overall deadline from those files.
 */
package com.fenvevo.merchant.Models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class FirmwareInfo {

    @SerializedName("up_to_date")
    boolean mIsUpToDate;

    @SerializedName("firmware")
    List<FirmwareFile> mFirmwareFiles;

    public boolean isUpToDate() {
        return mIsUpToDate;
    }

    public List<FirmwareFile> getFirmwareFiles() {
        return mFirmwareFiles;
    }

    /**
     * A null list, or files with no deadlines, give null. For example, deadlines in March and
     * January yield January.
     */
    public Date getMandatoryBy() {
        Date mandatoryDate = null;

        if (mFirmwareFiles != null) {

            // Earliest deadline among all files
            for (FirmwareFile ff : mFirmwareFiles) {
                if (ff.getMandatoryBy() != null) {
                    if (mandatoryDate == null || ff.getMandatoryBy().before(mandatoryDate)) {
                        mandatoryDate = ff.getMandatoryBy();
                    }
                }
            }
        }

        return mandatoryDate;
    }
}
