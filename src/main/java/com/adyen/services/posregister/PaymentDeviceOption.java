/*
 * Options a register can list in an identify request; CheckForUpdate and Restart are tagged
 * addedInVersion 10 with SynchroniseNow as their beforeAdded value.
 */
package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapEnumVersion;
import org.adyen.mvesoap.annotations.SoapEnumVersions;

@SoapEnumVersions(values = {
        @SoapEnumVersion(addedInVersion = 10, in = "CheckForUpdate", beforeAdded = "SynchroniseNow"),
        @SoapEnumVersion(addedInVersion = 10, in = "Restart", beforeAdded = "SynchroniseNow"),
})
public enum PaymentDeviceOption {
    InstallUpdateWhenAvailable,
    SynchroniseNow,
    CheckForUpdate,
    Restart
}
