/*
 * Callback contract for adding a device. onProgress reports intermediate steps as a ProcessStatus
 * with a message, and onAddDeviceComplete delivers the outcome as a CompletedStatus together with
 * a message and the DeviceData.
 */
package com.adyen.library;

public interface AddDeviceListener {

    public enum ProcessStatus {
        PREPARING,
        IDENTIFY,
        REGISTER,
        SYNCACTION,
        SYNCDEVICE,
        VERIFY,
        RUNNING_TRANSACTION,
        STEP_4_OK,
        NONETWORK,
        NOROUTE
    }

    public enum CompletedStatus {
        OK,
        ERROR,
        TIMEOUT,
        ERROR_IDENTIFY,
        ERROR_REGISTER,
        ERROR_SYNCACTION,
        ERROR_SYNCDEVICE,
        ERROR_VERIFY,
        ERROR_NONETWORK,
        ERROR_NOROUTE
    }

    void onProgress(ProcessStatus processStatus, String message);

    void onAddDeviceComplete(CompletedStatus completedStatus, String bareMessage, DeviceData deviceInfo);
}
