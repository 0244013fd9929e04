package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

/**
 * Animation a screen plays while the card is read, with its options.
 */
public class Animation implements Serializable {

    public enum Type {
        TYPE_CARD_INSERTION,
        TYPE_PROCESSING,
        TYPE_PIN_ENTRY,
        TYPE_DOUBLE_TAP,
        TYPE_CARD_COLLISION
    }

    private Type type;
    private List<String> options;

    public Type getType() {
        return type;
    }

    public List<String> getOptions() {
        return options;
    }
}
