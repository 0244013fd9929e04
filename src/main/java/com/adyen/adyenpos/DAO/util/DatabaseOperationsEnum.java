/*
 * Two kinds of database access, read and write, each giving its lowercase label through getValue.
 */
package com.adyen.adyenpos.DAO.util;

public enum DatabaseOperationsEnum {
    READ("read"),
    WRITE("write");

    private final String value;

    DatabaseOperationsEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
