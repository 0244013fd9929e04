/*
 * Builds the firmware update prompt: a base string, plus, when the firmware info has a
 * mandatory-by date, a space and a second string formatted with that date in the device's short
 * date format.
 */
package com.fenvevo.merchant.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.R;

import java.util.Date;

public class FirmwareUpdateUtil {

    public static String getFirmwareUpdateMessage(FirmwareInfo firmwareInfo, Context context) {
        String retString = context.getString(R.string.sumup_pp_setup_firmware_update_do_now);
        Date date = firmwareInfo.getMandatoryBy();
        if (date != null) {
            retString += " " +
                    String.format(context.getString(R.string.sumup_pp_setup_do_firmware_update_now_mandatory),
                            DateFormat.getDateFormat(context).format(date));
        }
        return retString;
    }
}
