package com.fenvevo.merchant.Models;

import android.os.SystemClock;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.util.Calendar;
import java.util.Date;

/**
 * In charge of keeping the information about available hardwareUpdates.
 */
public class FirmwareUpdateInfoModel {

    private static FirmwareUpdateInfoModel sInstance;

    private FirmwareInfo mFirmwareInfo;
    private String mSerialNumber;
    /**
     * This is a Long so that null can mean no check recorded yet. uptimeMillis does not advance
     * during deep sleep, so the interval counts awake time only.
     */
    private Long mReceivedAtMs;
    private boolean mUserWasNotified = false;

    private static final int MIN_QUERY_INTERVAL_DEBUG_MS = 600000;
    /**
     * The release interval is 21,600,000 ms, which is 6 hours. The debug interval is 600,000 ms,
     * which is 10 minutes.
     */
    private static final int MIN_QUERY_INTERVAL_RELEASE_MS = 21600000;

    public static final int MIN_QUERY_INTERVAL_MS = MIN_QUERY_INTERVAL_RELEASE_MS;

    private FirmwareUpdateInfoModel() {

    }

    /**
     * Returns the shared instance
     */
    public static FirmwareUpdateInfoModel Instance() {
        if (sInstance == null) {
            sInstance = new FirmwareUpdateInfoModel();
        }

        return sInstance;
    }

    /**
     * Clears the model.
     */
    public static void reset() {
        // The next Instance() call builds a fresh model with no check recorded, so
        // shouldCheckForUpdates then returns true.
        sInstance = null;
    }

    /**
     * Will use the given CardReaderDeviceInfo to initialize the info for not having any firmware updates.
     *
     * @param deviceInfo Device info (not null).
     */
    public void setNoUpdateAvailable(CardReaderDeviceInfo deviceInfo) {
        // Still records a completed check, so the query interval applies even though
        // isUpdateAvailable becomes false.
        updateFirmwareInfo(deviceInfo, null);
    }

    /**
     * Will use the given CardReaderDeviceInfo and update the info related with firmware:
     * - firmwareInfo with the given value
     * - time of last check with now
     * - user notified flag with false
     *
     * @param deviceInfo   Device info (not null).
     * @param firmwareInfo FirmwareInfo to update.
     */
    public void updateFirmwareInfo(CardReaderDeviceInfo deviceInfo, FirmwareInfo firmwareInfo) {
        setFirmwareInfo(firmwareInfo);
        setSerialNumber(deviceInfo.getSerialNumber());
        setReceivedAtMs(SystemClock.uptimeMillis());
        // Each new result clears the flag, so the user is notified again.
        setUserWasNotified(false);
    }

    /**
     * Sets serial number.
     *
     * @param serialNumber Serial number.
     */
    private void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    /**
     * Indicates if there is some available update.
     *
     * @return True if there is some firmware update available.
     */
    public boolean isUpdateAvailable() {
        // Any non-null info counts, even one whose isUpToDate is true or whose file list is empty.
        return mFirmwareInfo != null;
    }

    /**
     * Indicates if firmware updates should be checked given deviceInfo.
     *
     * @param deviceInfo Device info (not null).
     * @return True if there was no check yet, the reader changed or the last check is too old.
     */
    public boolean shouldCheckForUpdates(CardReaderDeviceInfo deviceInfo) {

        // A stored serial that differs from the reader's forces a check, so
        // deviceInfo.getSerialNumber() must be non-null once a serial is stored. Example: a check
        // at uptime 1,000,000 ms is next due once uptime passes 22,600,000 ms.
        return (getReceivedAtMs() == null) ||
                (mSerialNumber != null && !deviceInfo.getSerialNumber().equals(mSerialNumber)) ||
                ((getReceivedAtMs() + MIN_QUERY_INTERVAL_MS) < SystemClock.uptimeMillis());
    }

    /**
     * Indicates if the firmware update has a deadline within one week from now.
     *
     * @return True if the deadline is less than a week away.
     */
    public boolean isMandatoryDeadlineSoon() {
        boolean isMandatorySoon = false;

        if (mFirmwareInfo != null && mFirmwareInfo.getMandatoryBy() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // This adds seven calendar days in the default time zone.
            calendar.add(Calendar.DATE, 7);

            Date oneWeekFromNow = calendar.getTime();

            // The test is strict, so a deadline that has already passed also counts as soon.
            isMandatorySoon = oneWeekFromNow.after(mFirmwareInfo.getMandatoryBy());
        }

        return isMandatorySoon;
    }

    /**
     * Returns the information about the available firmware update.
     *
     * @return The FirmwareInfo, or null if there are no updates.
     */
    public FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

    /**
     * Sets the firmware info model.
     *
     * @param firmwareInfo FirmwareInfo to set. If null it means that there are no updates to apply.
     */
    private void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        this.mFirmwareInfo = firmwareInfo;
    }

    /**
     * Indicates if user was already notified about a firmware update.
     *
     * @return True if user was notified about the available firmware update.
     */
    public boolean wasUserNotified() {
        return this.mUserWasNotified;
    }

    /**
     * Sets whether user was already notified about a firmware update.
     *
     * @param mUserWasNotified True if user was notified about the available firmware update.
     */
    public void setUserWasNotified(boolean mUserWasNotified) {
        this.mUserWasNotified = mUserWasNotified;
    }

    /**
     * Indicates when the request to check for updates was complete in ms since boot.
     *
     * @return The ms from boot at which the request was completed.
     */
    public Long getReceivedAtMs() {
        return mReceivedAtMs;
    }

    /**
     * Sets the ReceivedAtMs.
     *
     * @param receivedAtMs ms from boot at which the request was complete.
     */
    private void setReceivedAtMs(Long receivedAtMs) {
        this.mReceivedAtMs = receivedAtMs;
    }
}
