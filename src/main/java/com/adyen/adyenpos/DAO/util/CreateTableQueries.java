/*
 * Holds one CREATE TABLE statement per table, returned by getQuery. Several tables declare UNIQUE
 * or PRIMARY KEY with ON CONFLICT REPLACE, so a plain insert of a duplicate key deletes the old
 * row and inserts the new one with a fresh _id and created value; the replace-by-key saves in the
 * DAOs depend on this. created defaults to the insert time through strftime.
 */
package com.adyen.adyenpos.DAO.util;

/**
 * The current schema of every table, including the columns and index that AlterTableQueries add
 * to older databases. "created" holds UTC time as yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
public enum CreateTableQueries {
    /**
     * One row per terminal and batch pair; a second insert of the same pair replaces the first.
     */
    DATABASE_CREATE_TABLE_BATCH("CREATE TABLE batch (_id INTEGER PRIMARY KEY AUTOINCREMENT, terminal_id TEXT NOT NULL, "
            + "batch_id TEXT NOT NULL, sync_to_processor_data TEXT, created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now')), "
            + "UNIQUE (terminal_id, batch_id) ON CONFLICT REPLACE)"),
    /**
     * batch_id is nullable, and SQLite treats NULLs as distinct under UNIQUE, so two rows with the
     * same terminal and transaction but a NULL batch_id both remain.
     */
    DATABASE_CREATE_TABLE_TRANSACTION("CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, terminal_id TEXT NOT NULL, "
            + "batch_id TEXT, transaction_id TEXT NOT NULL, transaction_data TEXT, created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now')), "
            + "UNIQUE (terminal_id, batch_id, transaction_id) ON CONFLICT REPLACE)"),
    /**
     * One row per terminal_id.
     */
    DATABASE_CREATE_TABLE_DEVICE_UPDATE("CREATE TABLE device_update (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "terminal_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, sync_to_terminal_data TEXT, created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now')))"),
    /**
     * install_order is nullable, so rows with a NULL install_order never conflict with each other.
     */
    DATABASE_CREATE_TABLE_DEVICE_CONFIG("CREATE TABLE device_config (_id INTEGER PRIMARY KEY AUTOINCREMENT, brand_model TEXT NOT NULL, "
            + "version TEXT NOT NULL, sync_to_terminal_data TEXT, install_order INTEGER, length INTEGER, "
            + "total_update_segment INTEGER, update_segment INTEGER, update_total_length INTEGER, created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now')), "
            + "UNIQUE (brand_model, version, install_order) ON CONFLICT REPLACE)"),
    /**
     * unique_terminal_id is nullable; only non-NULL values replace each other.
     */
    DATABASE_CREATE_TABLE_DEVICE_VERSIONS("CREATE TABLE device_versions (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "unique_terminal_id TEXT UNIQUE ON CONFLICT REPLACE, brand_model TEXT, psp TEXT, integrator TEXT, "
            + "major_version INTEGER, minor_version INTEGER, patch_level INTEGER, created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now')))"),
    /**
     * tender_reference is the replace key that InitiatedTransactionDAO.save relies on. Because
     * NULLs never conflict, each save with a null transaction id adds a new row.
     */
    DATABASE_CREATE_TABLE_PAYMENT("CREATE TABLE payment (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT, session_id TEXT, "
            + "payment_id TEXT, tender_reference TEXT UNIQUE ON CONFLICT REPLACE, tender_type TEXT, amount INTEGER, currency TEXT, "
            + "card_number TEXT, state TEXT, start_time INTEGER, unique_terminal_id TEXT, merchant_account TEXT, "
            + "tid TEXT, card_type TEXT, processing_state TEXT, created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now')))"),
    /**
     * device_id is a TEXT primary key with no _id column, so a replaced device row gets a new
     * created value and moves to the end of getDevices.
     */
    DATABASE_CREATE_TABLE_KNOWNDEVICES("CREATE TABLE knowndevices (device_id TEXT PRIMARY KEY ON CONFLICT REPLACE, "
            + "friendly_name TEXT, connection_type INTEGER, registered INTEGER, device_type TEXT, terminal_id TEXT, "
            + "device_api_version TEXT, device_type_extra TEXT, device_status INTEGER, device_os_version TEXT, created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now')))"),
    /**
     * Carries no uniqueness constraint; tender_reference is NOT NULL and ties each line to a
     * payment.
     */
    DATABASE_CREATE_TABLE_RECEIPT("CREATE TABLE receipt (_id INTEGER PRIMARY KEY AUTOINCREMENT, tender_reference TEXT NOT NULL, "
            + "receipt_number INTEGER, receipt_type TEXT, receipt_line_group TEXT, receipt_line_name TEXT, "
            + "receipt_line_value TEXT, receipt_line_must_print INTEGER, receipt_line_abbrev TEXT, "
            + "receipt_line_format TEXT, receipt_line_position INTEGER, receipt_line_key TEXT, created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now')))"),
    /**
     * Carries no uniqueness constraint; RefundDAO updates rows by _id.
     */
    DATABASE_CREATE_TABLE_REFUND("CREATE TABLE refund (_id INTEGER PRIMARY KEY AUTOINCREMENT, tender_reference TEXT, "
            + "psp_reference TEXT, amount INTEGER, currency TEXT, refund_status TEXT, created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now')))"),
    /**
     * The only table without a created column; time is kept in log_timestamp.
     */
    DATABASE_CREATE_TABLE_LOG("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_type TEXT, log_tag TEXT, "
            + "log_data TEXT, log_timestamp INTEGER, log_event_type TEXT, log_component TEXT, log_component_detail TEXT, "
            + "log_key1 TEXT, log_key2 TEXT, log_key3 TEXT, unique_terminal_id TEXT, tender_reference TEXT)"),
    /**
     * staff_number is an INTEGER PRIMARY KEY without a conflict clause, so inserting a duplicate
     * number fails instead of replacing the row.
     */
    DATABASE_CREATE_TABLE_STAFF_MANAGEMENT("CREATE TABLE staff_management (staff_number INTEGER PRIMARY KEY, "
            + "staff_name TEXT, staff_timestamp INTEGER, staff_photo BLOB, staff_role_code INTEGER, "
            + "staff_store_number INTEGER, staff_access_level INTEGER, staff_shift_number INTEGER)");

    private final String query;

    CreateTableQueries(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
