/*
 * A LocalEvent without fields; subscribers tell it apart by its class alone.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

public class DisplayedTextPleaseWaitResultEvent extends LocalEvent {
}
