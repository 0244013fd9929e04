package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

/**
 * The TerminalUpdateItem of the sync service, as stored on the phone (SyncActionDAO).
 */
public class TerminalUpdateItem extends com.adyen.services.posregistersync.TerminalUpdateItem {
}
