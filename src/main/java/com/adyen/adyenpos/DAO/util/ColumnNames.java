/*
 * Gives each column of the schema its SQL name, so the DAOs build ContentValues, selections and
 * orderings from constants rather than string literals. One constant serves every table that has
 * that column; for example, tender_reference appears in payment, receipt, refund and log.
 */
package com.adyen.adyenpos.DAO.util;

public enum ColumnNames {
    /**
     * The AUTOINCREMENT key of most tables; the DAOs order by it to get insertion order.
     * knowndevices and staff_management have no such column.
     */
    KEY_PID("_id"),
    /**
     * Text in yyyy-MM-ddTHH:mm:ssZ form, so string order is time order.
     */
    KEY_CREATED("created"),
    KEY_TERMINAL_ID("terminal_id"),
    /**
     * In payment this holds the terminal id from DevicePreferences at save time, while terminal_id
     * is the column used in batch, transactions, device_update and knowndevices.
     */
    KEY_UNIQUE_TERMINAL_ID("unique_terminal_id"),
    KEY_BATCH_ID("batch_id"),
    KEY_TRANSACTION_ID("transaction_id"),
    KEY_TRANSACTION_DATA("transaction_data"),
    KEY_SYNC_TO_PROCESSOR_DATA("sync_to_processor_data"),
    KEY_SYNC_TO_TERMINAL_DATA("sync_to_terminal_data"),
    KEY_BRAND_MODEL("brand_model"),
    KEY_VERSION("version"),
    KEY_INSTALL_ORDER("install_order"),
    KEY_LENGTH("length"),
    KEY_TOTAL_UPDATE_SEGMENT("total_update_segment"),
    KEY_UPDATE_SEGMENT("update_segment"),
    KEY_UPDATE_TOTAL_LENGTH("update_total_length"),
    KEY_PSP("psp"),
    KEY_INTEGRATOR("integrator"),
    KEY_MAJOR_VERSION("major_version"),
    KEY_MINOR_VERSION("minor_version"),
    KEY_PATCH_LEVEL("patch_level"),
    KEY_TENDER_REFERENCE("tender_reference"),
    KEY_DEVICE_ID("device_id"),
    KEY_SESSION_ID("session_id"),
    KEY_PAYMENT_ID("payment_id"),
    KEY_TENDER_TYPE("tender_type"),
    KEY_AMOUNT("amount"),
    KEY_CURRENCY("currency"),
    KEY_CARD_NUMBER("card_number"),
    KEY_CARD_TYPE("card_type"),
    /**
     * In payment this is the column findByPspReference matches on.
     */
    KEY_TID("tid"),
    KEY_STATE("state"),
    /**
     * A second state column next to state; findByStates picks one of the two with its boolean
     * flag.
     */
    KEY_PROCESSING_STATE("processing_state"),
    KEY_START_TIME("start_time"),
    KEY_MERCHANT_ACCOUNT("merchant_account"),
    KEY_FRIENDLY_NAME("friendly_name"),
    KEY_CONNECTION_TYPE("connection_type"),
    KEY_REGISTERED("registered"),
    KEY_DEVICE_TYPE("device_type"),
    KEY_DEVICE_API_VERSION("device_api_version"),
    KEY_DEVICE_STATUS("device_status"),
    KEY_DEVICE_OS_VERSION("device_os_version"),
    KEY_PSP_REFERENCE("psp_reference"),
    KEY_REFUND_STATUS("refund_status"),
    KEY_RECEIPT_NUMBER("receipt_number"),
    KEY_RECEIPT_TYPE("receipt_type"),
    KEY_RECEIPT_LINE_GROUP("receipt_line_group"),
    KEY_RECEIPT_LINE_NAME("receipt_line_name"),
    KEY_RECEIPT_LINE_VALUE("receipt_line_value"),
    KEY_RECEIPT_LINE_MUST_PRINT("receipt_line_must_print"),
    KEY_RECEIPT_LINE_ABBREV("receipt_line_abbrev"),
    KEY_RECEIPT_LINE_FORMAT("receipt_line_format"),
    KEY_RECEIPT_LINE_POSITION("receipt_line_position"),
    KEY_RECEIPT_LINE_KEY("receipt_line_key"),
    KEY_LOG_TYPE("log_type"),
    KEY_LOG_TAG("log_tag"),
    KEY_LOG_DATA("log_data"),
    KEY_LOG_TIMESTAMP("log_timestamp"),
    KEY_LOG_EVENT_TYPE("log_event_type"),
    KEY_LOG_COMPONENT("log_component"),
    KEY_LOG_COMPONENT_DETAIL("log_component_detail"),
    KEY_LOG_KEY1("log_key1"),
    KEY_LOG_KEY2("log_key2"),
    KEY_LOG_KEY3("log_key3"),
    /**
     * The primary key of staff_management, matched against the staff member PIN.
     */
    KEY_STAFF_NUMBER("staff_number"),
    KEY_STAFF_NAME("staff_name"),
    KEY_STAFF_TIMESTAMP("staff_timestamp"),
    KEY_STAFF_PHOTO("staff_photo"),
    KEY_STAFF_ROLE_CODE("staff_role_code"),
    KEY_STAFF_STORE_NUMBER("staff_store_number"),
    KEY_STAFF_ACCESS_LEVEL("staff_access_level"),
    KEY_STAFF_SHIFT_NUMBER("staff_shift_number");

    private final String columnName;

    ColumnNames(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * Returns the same text as getColumnName; the two accessors are interchangeable.
     */
    public String getName() {
        return columnName;
    }
}
