package com.adyen.services.posregistersync;

/** The provider's answer to a diagnose event. */
public class DiagnoseSyncResponse extends LogSyncResponse {
}
