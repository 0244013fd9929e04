package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

/**
 * The GenericConfigData of the sync service, as stored on the phone (SyncActionDAO).
 */
public class GenericConfigData extends com.adyen.services.posregistersync.GenericConfigData {
}
