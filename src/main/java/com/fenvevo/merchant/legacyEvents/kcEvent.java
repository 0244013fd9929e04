/*
 * Base type for dispatched events: each event reports a network, model or local type, and
 * kcSimpleModelEvent is a ready-made model event.
 */
package com.fenvevo.merchant.legacyEvents;

public abstract class kcEvent {
    public static enum EventType {
        kEventType_network,
        kEventType_model,
        kcEventType_local
    }
    public abstract EventType getType();

    public static class kcSimpleModelEvent extends kcEvent{
        @Override
        public EventType getType() {
            return EventType.kEventType_model;
        }
    }
}
