package com.fenvevo.merchant.legacyEvents;

/**
 * Base of the events raised inside the app, such as the card reader events.
 */
public abstract class LocalEvent extends kcEvent {
    @Override
    public EventType getType() {
        return EventType.kcEventType_local;
    }
}
