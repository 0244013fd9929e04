package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

/**
 * The SyncItem of the sync service, as stored on the phone (SyncActionDAO).
 */
public class SyncItem extends com.adyen.services.posregistersync.SyncItem {
}
