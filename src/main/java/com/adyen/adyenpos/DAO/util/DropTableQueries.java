/*
 * Holds the SQL statements that drop the receipt and device_config tables; IF EXISTS makes each
 * one do nothing when its table is absent.
 */
package com.adyen.adyenpos.DAO.util;

public enum DropTableQueries {
    DATABASE_DROP_TABLE_RECEIPT("DROP TABLE IF EXISTS receipt"),
    DATABASE_DROP_TABLE_DEVICE_CONFIG("DROP TABLE IF EXISTS device_config");

    private final String query;

    DropTableQueries(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
