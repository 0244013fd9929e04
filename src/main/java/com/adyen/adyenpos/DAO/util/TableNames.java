/*
 * Maps each constant to the SQL table it stands for, so code can name tables through the enum
 * instead of string literals. getTableName and getName return the same stored string, so callers
 * may use either one.
 */
package com.adyen.adyenpos.DAO.util;

public enum TableNames {
    KEY_DATABASE_TABLE_BATCH("batch"),
    KEY_DATABASE_TABLE_TRANSACTION("transactions"),
    KEY_DATABASE_TABLE_DEVICE_UPDATE("device_update"),
    KEY_DATABASE_TABLE_DEVICE_CONFIG("device_config"),
    KEY_DATABASE_TABLE_DEVICE_VERSIONS("device_versions"),
    KEY_DATABASE_TABLE_PAYMENT("payment"),
    KEY_DATABASE_TABLE_KNOWNDEVICES("knowndevices"),
    KEY_DATABASE_TABLE_RECEIPT("receipt"),
    KEY_DATABASE_TABLE_REFUND("refund"),
    KEY_DATABASE_TABLE_LOG("log"),
    KEY_DATABASE_TABLE_STAFF_MANAGEMENT("staff_management");

    private final String tableName;

    TableNames(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getName() {
        return tableName;
    }
}
