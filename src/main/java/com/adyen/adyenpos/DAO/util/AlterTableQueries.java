/*
 * Holds the statements that bring a database created by an older version up to the schema in
 * CreateTableQueries. Each constant carries one SQL statement, which getQuery returns. Most add a
 * column; one back-fills device_status and one creates an index on payment.state.
 */
package com.adyen.adyenpos.DAO.util;

/**
 * Upgrade steps for databases created by older versions (DbHelper.onUpgrade).
 */
public enum AlterTableQueries {
    /**
     * Existing rows receive the fixed epoch text as created, which sorts before any real timestamp
     * in the same format.
     */
    DATABASE_ALTER_TABLE_BATCH("ALTER TABLE batch ADD COLUMN created TEXT DEFAULT '1970-01-01T00:00:00Z'"),
    DATABASE_ALTER_TABLE_TRANSACTION("ALTER TABLE transactions ADD COLUMN created TEXT DEFAULT '1970-01-01T00:00:00Z'"),
    DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICEAPIVERSION("ALTER TABLE knowndevices ADD COLUMN device_api_version TEXT"),
    DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICETYPEEXTRA("ALTER TABLE knowndevices ADD COLUMN device_type_extra TEXT"),
    /**
     * Must run before DATABASE_ALTER_TABLE_KNOWNDEVICES_UPDATE_DEVICESTATUS, which reads and
     * writes this column.
     */
    DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICESTATUS("ALTER TABLE knowndevices ADD COLUMN device_status INTEGER"),
    DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICEOSVERSION("ALTER TABLE knowndevices ADD COLUMN device_os_version TEXT"),
    /** Devices stored before the status column existed take their registered flag as status. */
    DATABASE_ALTER_TABLE_KNOWNDEVICES_UPDATE_DEVICESTATUS("UPDATE knowndevices SET device_status = registered WHERE device_status IS NULL"),
    /**
     * IF NOT EXISTS makes this step harmless when it runs against a database that already has the
     * index.
     */
    DATABASE_ALTER_TABLE_PAYMENT_CREATE_INDEX("CREATE INDEX IF NOT EXISTS payment_state_index ON payment (state)"),
    DATABASE_ALTER_TABLE_PAYMENT_ADD_KEY_TID("ALTER TABLE payment ADD COLUMN tid TEXT"),
    DATABASE_ALTER_TABLE_PAYMENT_ADD_CARD_TYPE("ALTER TABLE payment ADD COLUMN card_type TEXT"),
    DATABASE_ALTER_TABLE_PAYMENT_ADD_PROCESSING_STATE("ALTER TABLE payment ADD COLUMN processing_state TEXT"),
    DATABASE_ALTER_TABLE_REFUND_ADD_REFUND_STATUS("ALTER TABLE refund ADD COLUMN refund_status TEXT"),
    DATABASE_ALTER_TABLE_RECEIPT_ADD_RECEIPT_LINE_KEY("ALTER TABLE receipt ADD COLUMN receipt_line_key TEXT");

    private final String query;

    AlterTableQueries(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
